package cn.lansatec.event.handler;

import cn.lansatec.cwos.client.event.event.BaseEvent;

/**
 * 事件处理器
 *
 */
public interface EventHandler<E extends BaseEvent> {

    /**
     * 处理事件
     *
     */
    void onEvent(E event);
}
