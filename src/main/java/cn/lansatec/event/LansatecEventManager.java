/*
 * Holds the handler mapping, worker, listener-class mapping and default client that
 * LansatecEventInitializing sets at startup, and routes events both ways. publish sends an event
 * through the default group's client. handle finds the handlers registered for a received event
 * and submits one task per handler to the worker. The setters must have been called before handle
 * or publish, since until then these fields are null.
 */
package cn.lansatec.event;

import cn.lansatec.cwos.client.event.EventClient;
import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.CustomEvent;
import cn.lansatec.event.handler.CustomEventHandler;
import cn.lansatec.event.handler.EventHandler;
import cn.lansatec.event.handler.EventHandlerMapping;
import cn.lansatec.event.handler.EventHandlerWorker;
import cn.lansatec.event.listener.GroupEventListener;
import cn.lansatec.event.listener.GroupListnerClassMapping;
import cn.lansatec.event.task.EventHandleTask;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 事件管理对象
 */
public class LansatecEventManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(LansatecEventManager.class);
    private EventHandlerMapping eventHandlerMapping;
    private EventHandlerWorker eventHandlerWorker;

    private GroupListnerClassMapping groupListnerClassMapping;


    private EventClient eventClient;

    /**
     * 处理事件
     */
    public void handle(Class<? extends GroupEventListener> eventListnerClass, BaseEvent baseEvent) {

        // The group is resolved from the listener class that delivered the event, using the
        // mapping registered while clients were built.
        String groupId = groupListnerClassMapping.getGroupId(eventListnerClass);

        // Custom events are looked up by group and topic. All others are looked up by group and
        // event class. Both are then looked up by exact service code.
        if (baseEvent instanceof CustomEvent) {
            Map<String, List<CustomEventHandler>> serviceCodeCustomHandlerListMap = eventHandlerMapping.getServiceCodeCustomHandlerListMap(groupId, ((CustomEvent) baseEvent).getTopic());
            // A missing group or topic entry gives a null list, which eventHandle logs as having
            // no handler.
            List<CustomEventHandler> customEventHandlers = null == serviceCodeCustomHandlerListMap ? null : serviceCodeCustomHandlerListMap.get(baseEvent.getServiceCode());
            eventHandle(baseEvent, customEventHandlers);
            return;
        }
        Map<String, List<EventHandler>> serviceCodeHandlerListMap = eventHandlerMapping.getServiceCodeHandlerListMap(groupId, baseEvent.getClass());
        // Exact key lookup: handlers stored under the "" suffix match only events whose service
        // code is the empty string.
        List<EventHandler> handlerList = null == serviceCodeHandlerListMap ? null : serviceCodeHandlerListMap.get(baseEvent.getServiceCode());
        eventHandle(baseEvent, handlerList);

    }

    private <H extends EventHandler> void eventHandle(BaseEvent baseEvent, List<H> handlers) {
        // With no handlers the event is logged as an error and dropped.
        if (CollectionUtils.isEmpty(handlers)) {
            LOGGER.error("没有相应的事件处理程序");
            return;
        }
        for (H handler : handlers) {
            // When the worker uses the startup pool and it is saturated, CallerRunsPolicy runs the
            // task on this calling thread.
            eventHandlerWorker.work(new EventHandleTask(baseEvent, handler));
        }
    }

    /**
     * 发布事件
     */
    public void publish(BaseEvent baseEvent) {
        // Always publishes through the client of the first configured group.
        eventClient.pubEvent(baseEvent);
    }

    /**
     * 设置事件映射关系
     */
    public void setEventHandlerMapping(EventHandlerMapping eventHandlerMapping) {
        this.eventHandlerMapping = eventHandlerMapping;
    }

    public EventHandlerMapping getEventHandlerMapping() {
        return eventHandlerMapping;
    }

    /**
     * 设置事件处理执行器
     */
    public void setEventHandlerWorker(EventHandlerWorker eventHandlerWorker) {
        this.eventHandlerWorker = eventHandlerWorker;
    }

    /**
     * 设置事件客户端
     */
    public void setEventClient(EventClient eventClient) {
        this.eventClient = eventClient;
    }


    public void setGroupListnerClassMapping(GroupListnerClassMapping groupListnerClassMapping) {
        this.groupListnerClassMapping = groupListnerClassMapping;
    }
}
