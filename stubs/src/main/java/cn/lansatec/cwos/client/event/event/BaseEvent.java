package cn.lansatec.cwos.client.event.event;

/**
 * Stand-in for the maker's event client: the base of every event, with its service code and the
 * message id that publishing gives it.
 */
public class BaseEvent {

    private String serviceCode;

    private String messageId;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
