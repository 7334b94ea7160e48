/*
 * Pairs one event with its handler; start runs the handler on the calling thread and then reports
 * the event's message id.
 */
package cn.lansatec.event.task;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.event.handler.EventHandler;

/**
 * 事件处理任务
 */
public class EventHandleTask<E extends BaseEvent> {

    /** 执行的事件 */
    private E event;

    /** 事件处理器 */
    private EventHandler<E> handler;

    public EventHandleTask(E event, EventHandler<E> handler) {
        this.event = event;
        this.handler = handler;
    }

    /**
     * The id is read only after onEvent returns normally; if the handler throws, the exception
     * propagates and no id is returned.
     */
    public String start() {
        handler.onEvent(event);
        return event.getMessageId();
    }

    public E getEvent() {
        return event;
    }

    public void setEvent(E event) {
        this.event = event;
    }

    public EventHandler<E> getHandler() {
        return handler;
    }

    public void setHandler(EventHandler<E> handler) {
        this.handler = handler;
    }
}
