package cn.lansatec.cwos.client.event.event;

/**
 * Stand-in for the maker's event client: an event on a topic that the application names.
 */
public class CustomEvent extends BaseEvent {

    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
