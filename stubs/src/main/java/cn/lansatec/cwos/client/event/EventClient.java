package cn.lansatec.cwos.client.event;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.CustomEvent;
import cn.lansatec.cwos.client.event.event.EventType;
import cn.lansatec.cwos.client.event.handler.EventListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's event client: an in-process broker, no network. Clients that share
 * bootstrap servers form one cluster. A published event goes once to each group whose client
 * subscribed to its (event type, service code), or for a CustomEvent its (topic, service code), as
 * that group's own copy, on the client's worker threads, to an instance of its listener class.
 */
public class EventClient {

    private static final System.Logger LOGGER = System.getLogger(EventClient.class.getName());

    /** One client per (bootstrap servers, group id). */
    private static final Map<List<String>, EventClient> INSTANCES = new ConcurrentHashMap<>();

    private final String bootstrapServers;

    private final String groupId;

    /** (event type or topic, service code) to the class that the group receives the event as. */
    private final Map<List<Object>, Class<? extends BaseEvent>> subscriptions = new ConcurrentHashMap<>();

    private volatile boolean joined;

    private int workNum = 1;

    private Class<? extends EventListener> listenerClass;

    private EventListener listener;

    private ExecutorService workers;

    private EventClient(String bootstrapServers, String groupId) {
        this.bootstrapServers = bootstrapServers;
        this.groupId = groupId;
    }

    public static EventClient getInstance(String bootstrapServers, String groupId) {
        return INSTANCES.computeIfAbsent(Arrays.asList(bootstrapServers, groupId),
                key -> new EventClient(bootstrapServers, groupId));
    }

    /** Joins the cluster of its bootstrap servers. */
    public void init() {
        joined = true;
    }

    /** Takes effect when the workers start, at the first delivery. */
    public synchronized void setWorkNum(int workNum) {
        this.workNum = workNum;
    }

    public synchronized void setListenerClass(Class<? extends EventListener> listenerClass) {
        this.listenerClass = listenerClass;
    }

    public void subEvent(EventType eventType, String serviceCode) {
        subscriptions.put(Arrays.asList(eventType, serviceCode), eventType.getEventClass());
    }

    public void subEvent(String topic, String serviceCode, CustomEvent event) {
        subscriptions.put(Arrays.asList(topic, serviceCode), event.getClass());
    }

    public void pubEvent(BaseEvent event) {
        if (null == event.getMessageId()) {
            event.setMessageId(UUID.randomUUID().toString());
        }
        Object typeOrTopic = event instanceof CustomEvent ? ((CustomEvent) event).getTopic() : eventTypeOf(event);
        List<Object> key = Arrays.asList(typeOrTopic, event.getServiceCode());
        for (EventClient client : INSTANCES.values()) {
            Class<? extends BaseEvent> receivedAs = client.subscriptions.get(key);
            if (client.joined && null != receivedAs && Objects.equals(client.bootstrapServers, bootstrapServers)) {
                client.deliver(copy(event, receivedAs));
            }
        }
    }

    private static EventType eventTypeOf(BaseEvent event) {
        for (EventType eventType : EventType.values()) {
            if (eventType.getEventClass().equals(event.getClass())) {
                return eventType;
            }
        }
        return null;
    }

    /** What a group would read off the wire: a new instance with the fields that both classes hold. */
    private static BaseEvent copy(BaseEvent event, Class<? extends BaseEvent> receivedAs) {
        try {
            BaseEvent copy = receivedAs.getDeclaredConstructor().newInstance();
            for (Class<?> c = receivedAs; c != Object.class; c = c.getSuperclass()) {
                if (!c.isInstance(event)) {
                    continue;
                }
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(event));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read the event as " + receivedAs.getName(), e);
        }
    }

    private void deliver(BaseEvent event) {
        workers().execute(() -> {
            try {
                listener().messageListener(event);
            } catch (Exception e) {
                LOGGER.log(System.Logger.Level.ERROR, "listener of group " + groupId + " failed", e);
            }
        });
    }

    private synchronized ExecutorService workers() {
        if (null == workers) {
            AtomicInteger number = new AtomicInteger(1);
            workers = Executors.newFixedThreadPool(workNum, runnable -> {
                Thread thread = new Thread(runnable, "event-client-" + groupId + "-" + number.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            });
        }
        return workers;
    }

    private synchronized EventListener listener() throws ReflectiveOperationException {
        if (null == listener) {
            listener = listenerClass.getDeclaredConstructor().newInstance();
        }
        return listener;
    }
}
