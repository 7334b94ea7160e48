package cn.lansatec.cwos.client.event.event;

/**
 * Stand-in for the maker's event client: two platform event types, each tied to its event class.
 */
public enum EventType {

    DEVICE_STATUS(DeviceStatusEvent.class),

    ALARM(AlarmEvent.class);

    private final Class<? extends BaseEvent> eventClass;

    EventType(Class<? extends BaseEvent> eventClass) {
        this.eventClass = eventClass;
    }

    public Class<? extends BaseEvent> getEventClass() {
        return eventClass;
    }
}
