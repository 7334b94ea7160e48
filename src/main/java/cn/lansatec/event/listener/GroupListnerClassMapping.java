/*
 * Records the consumer group id for each listener class, allowing one entry per class.
 */
package cn.lansatec.event.listener;

import cn.lansatec.cwos.client.event.handler.EventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 监听器与返回的group.id映射
 *
 */
public class GroupListnerClassMapping {

    private final Map<Class<? extends EventListener>, String> mapping = new HashMap<>();

    public void register(Class<? extends EventListener> eventListnerClass, String groupId) {
        // Rejects a second registration of the same class even when the group id is identical, so
        // the first mapping is never overwritten.
        if (mapping.containsKey(eventListnerClass)) {
            throw new IllegalArgumentException(String.format("eventListnerClass[%s]已经存在，不允许重复",
                    eventListnerClass.toString()));
        }
        mapping.put(eventListnerClass, groupId);
    }

    /**
     * Returns null for a class that was never registered.
     */
    public String getGroupId(Class<? extends EventListener> eventListnerClass) {
        return mapping.get(eventListnerClass);
    }
}
