/*
 * Holds three lookup tables: handler lists per consumer group, event type and service code; custom
 * handler lists per group, topic and service code; and the group each listener class belongs to.
 * Register methods fill the first two tables, and get methods read them back, returning null when
 * a group or key was never registered. Nothing in this class writes the listener-to-group table;
 * it is reachable only through its getter, which hands out the live map.
 */
package cn.lansatec.event.handler;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.EventType;
import cn.lansatec.cwos.client.event.handler.EventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件处理器映射
 *
 */
public class EventHandlerMapping {

    /** 事件处理器映射. Map<groupId, eventType, Map<serviceCode, eventHandler>> */
    private final Map<String, Map<EventType, Map<String, List<EventHandler>>>> handlerMap = new HashMap<>();

    /** 自定义事件处理器映射. Map<groupId, topic, Map<serviceCode, eventHandler>> */
    private final Map<String, Map<String, Map<String, List<CustomEventHandler>>>> customHandlerMap = new HashMap<>();

    /** 关联的group.id */
    private final Map<Class<? extends EventListener>, String> listenerClassGroupMap = new HashMap<>();

    /**
     * Creates the group's inner map on first use; a later call with the same group and event type
     * replaces the earlier service-code map rather than merging with it.
     */
    public void registerHandlers(String groupId, EventType eventType, Map<String, List<EventHandler>> handlers) {
        Map<EventType, Map<String, List<EventHandler>>> map = handlerMap.get(groupId);
        if (null == map) {
            map = new HashMap<>();
            map.put(eventType, handlers);
            handlerMap.put(groupId, map);
        } else {
            map.put(eventType, handlers);
        }
    }

    /**
     * Resolves the event class to the first EventType whose event class is exactly equal, so a
     * subclass does not match, then delegates to the EventType overload.
     */
    public Map<String, List<EventHandler>> getServiceCodeHandlerListMap(
            String groupId, Class<? extends BaseEvent> eventClass) {
        for (EventType eventType : EventType.values()) {
            if (eventType.getEventClass().equals(eventClass)) {
                return getServiceCodeHandlerListMap(groupId, eventType);
            }
        }
        // Reached when no EventType declares this class, so an unknown event class fails here
        // instead of returning null.
        throw new IllegalArgumentException("没有找到合适的事件类型");
    }

    public Map<String, List<EventHandler>> getServiceCodeHandlerListMap(String groupId, EventType eventType) {
        Map<EventType, Map<String, List<EventHandler>>> map = handlerMap.get(groupId);
        if (null != map) {
            return map.get(eventType);
        }
        return null;
    }

    public Map<String, List<CustomEventHandler>> getServiceCodeCustomHandlerListMap(String groupId, String topic) {
        Map<String, Map<String, List<CustomEventHandler>>> map = customHandlerMap.get(groupId);
        if (null != map) {
            return map.get(topic);
        }
        return null;
    }

    /**
     * Follows the same replace-on-repeat rule as registerHandlers, keyed by topic string instead
     * of EventType.
     */
    public void registerCustomHandlers(String groupId, String topic, Map<String, List<CustomEventHandler>> handlers) {
        Map<String, Map<String, List<CustomEventHandler>>> map = customHandlerMap.get(groupId);
        if (null == map) {
            map = new HashMap<>();
            map.put(topic, handlers);
            customHandlerMap.put(groupId, map);
        } else {
            map.put(topic, handlers);
        }
    }

    /**
     * Returns the internal map itself, so changes made by callers alter later lookups.
     */
    public Map<String, Map<EventType, Map<String, List<EventHandler>>>> getHandlerMap() {
        return handlerMap;
    }

    public Map<String, Map<String, Map<String, List<CustomEventHandler>>>> getCustomHandlerMap() {
        return customHandlerMap;
    }

    public Map<Class<? extends EventListener>, String> getListenerClassGroupMap() {
        return listenerClassGroupMap;
    }
}
