package cn.lansatec.cwos.client.event.event;

/**
 * Stand-in for the maker's event client: the event class of {@link EventType#DEVICE_STATUS}.
 */
public class DeviceStatusEvent extends BaseEvent {
}
