package cn.lansatec.event.handler;

import cn.lansatec.cwos.client.event.event.CustomEvent;

/**
 * 自定义事件处理器
 *
 */
public interface CustomEventHandler<E extends CustomEvent> extends EventHandler<E> {

}
