/*
 * Base listener that passes each received event, together with the concrete listener subclass, to
 * the LansatecEventManager bean.
 */
package cn.lansatec.event.listener;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.handler.EventListener;
import cn.lansatec.event.LansatecEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 适用group.id的事件监听器
 *
 */
public abstract class GroupEventListener implements EventListener {

    /**
     * This field is static and shared by every listener, and it must be assigned before the first
     * message arrives.
     */
    public static ApplicationContext applicationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(LansatecEventListener.class);

    @Override
    public void messageListener(BaseEvent baseEvent) throws RuntimeException {
        try {
            LansatecEventManager lansatecEventManager = applicationContext.getBean(LansatecEventManager.class);
            lansatecEventManager.handle(this.getClass(), baseEvent);
        } catch (Exception e) {
            LOGGER.error("事件处理出现异常，原因：", e);
            throw new RuntimeException(e);
        }
    }
}
