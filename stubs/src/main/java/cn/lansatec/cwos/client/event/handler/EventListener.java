package cn.lansatec.cwos.client.event.handler;

import cn.lansatec.cwos.client.event.event.BaseEvent;

/**
 * Stand-in for the maker's event client: receives each event delivered to a client's group.
 */
public interface EventListener {

    void messageListener(BaseEvent baseEvent) throws RuntimeException;
}
