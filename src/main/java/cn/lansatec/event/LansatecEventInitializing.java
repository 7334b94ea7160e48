/*
 * At application startup, this code builds one event client per configured consumer group and maps
 * each handler bean to its groups, its event type or topic, and its service codes. It then creates
 * a thread pool for handler work and subscribes each client to what its handlers need. init runs
 * these steps in a fixed order. Clients come first because handler mapping falls back to the
 * default group chosen there, and subscription reads the mapping stored in the manager and looks
 * up clients by group id. Every result is handed to LansatecEventManager, which dispatches
 * received events later.
 */
package cn.lansatec.event;

import cn.lansatec.cwos.client.event.EventClient;
import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.CustomEvent;
import cn.lansatec.cwos.client.event.event.EventType;
import cn.lansatec.cwos.client.event.handler.EventListener;
import cn.lansatec.event.annotation.ConsumerGroup;
import cn.lansatec.event.annotation.CustomTopic;
import cn.lansatec.event.annotation.EventTopicSuffix;
import cn.lansatec.event.autoconfig.EventProperties;
import cn.lansatec.event.handler.CustomEventHandler;
import cn.lansatec.event.handler.EventHandler;
import cn.lansatec.event.handler.EventHandlerMapping;
import cn.lansatec.event.handler.EventHandlerWorker;
import cn.lansatec.event.handler.NamedThreadFactory;
import cn.lansatec.event.listener.LansatecEventListener;
import cn.lansatec.event.listener.GroupEventListener;
import cn.lansatec.event.listener.GroupListnerClassMapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class LansatecEventInitializing implements CommandLineRunner {
    private final static Logger LOGGER = LoggerFactory.getLogger(LansatecEventInitializing.class);
    /**
     * Optional: this is null when no EventHandler bean exists. In that case handler mapping, the
     * executor and subscription are all skipped.
     */
    @Autowired(required = false)
    private List<EventHandler> eventHandlers;
    @Autowired
    private LansatecEventManager lansatecEventManager;

    @Autowired
    private Environment environment;

    /**
     * Matches only a whole string of the form ${...}. extractGroupIds then strips the first two
     * characters and the last one to get the property key.
     */
    private static final Pattern pattern = Pattern.compile("^\\$\\{(.*?)\\}$");


    /**
     * Map key for handlers registered without any suffix or service code.
     */
    private static final String DEFAULT_SUFFIX = "";

    private String defaultGroup;
    private EventClient defaultEventClient;
    /**
     * Holds one client per distinct group id. A group id repeated in the property reuses the
     * client created the first time.
     */
    private Map<String, EventClient> eventClientMap = new HashMap<>();


    private EventProperties eventProperties;

    /**
     * 事件处理Handler是否启用
     */
    private static boolean isHandlerEnable = false;

    @Override
    public void run(String... args) throws Exception {
        // Spring Boot calls this once the context has started, after the autowired fields have
        // been injected.
        init();
    }

    public void init() throws Exception {
        //初始化EventClient
        initEventClient();


        //初始化EventHandler映射
        initHandlerMapping();

        //初始化执行器
        initHandlerExecutor();

        //订阅事件
        subscribeEvent();
    }

    /**
     * Properties come in through the constructor. The autowired fields are only filled after
     * construction, so none of them may be used here.
     */
    public LansatecEventInitializing(EventProperties eventProperties) {
        this.eventProperties = eventProperties;
    }

    private void initEventClient() throws ClassNotFoundException {


        // split drops trailing empty strings, so the length check below fires only for a value
        // made of commas alone. An empty value gives one empty group id. Entries are not trimmed.
        String[] groupIds = eventProperties.getGroupId().split(",");
        if (groupIds.length == 0) {
            throw new IllegalArgumentException("消费组ID不能为空");
        }

        Map<String, String> listenerClassMap = eventProperties.getListenerClass();

        GroupListnerClassMapping groupListnerClassMapping = new GroupListnerClassMapping();

        Class<? extends EventListener> listenerClass;

        // The first group id is the default group. Only it may omit listener-class and fall back
        // to LansatecEventListener.
        for (int i = 0; i < groupIds.length; i++) {
            boolean isFirst = i == 0;
            String groupId = groupIds[i];

            if (null != listenerClassMap && !StringUtils.isEmpty(listenerClassMap.get(groupId))) {
                // Class.forName throws ClassNotFoundException for an unknown name, which aborts
                // init. The cast is unchecked, so the class is not verified against EventListener
                // here.
                listenerClass = (Class<? extends EventListener>) Class.forName(listenerClassMap.get(groupId));
            } else {
                if (isFirst) {
                    listenerClass = LansatecEventListener.class;
                } else {
                    throw new IllegalArgumentException(String.format("groupId[%s]缺少listener-class的配置", groupId));
                }
            }
            initEventClient(eventProperties.getBootstrapServers(), groupId, listenerClass, isFirst);
            // Records listener class to group, so the manager can work out which group received an
            // event from the listener class that delivered it.
            groupListnerClassMapping.register(listenerClass, groupId);
        }

        lansatecEventManager.setGroupListnerClassMapping(groupListnerClassMapping);
        // The manager publishes through the default (first) group's client.
        lansatecEventManager.setEventClient(defaultEventClient);
    }

    /**
     * Spring calls this setter during injection. It stores the context in a static field of
     * GroupEventListener, shared across the JVM.
     */
    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        GroupEventListener.applicationContext = applicationContext;
    }

    /**
     * 根据EventHandler里的注解获取groupId
     */
    private List<String> extractGroupIds(EventHandler eventHandler) {
        if (eventHandler.getClass().isAnnotationPresent(ConsumerGroup.class)) {
            ConsumerGroup consumerGroup = eventHandler.getClass().getAnnotation(ConsumerGroup.class);
            List<String> groupIds = new LinkedList<>();
            for (String groupId : consumerGroup.groupIds()) {
                Matcher matcher = pattern.matcher(groupId);
                if (matcher.find()) {
                    // Example: "${app.group}" gives substring(2, length-1), which is "app.group".
                    // If the property is missing or empty, the literal "${app.group}" stays the
                    // group id. subscribe then rejects it unless a client has that id.
                    String propertyKey = groupId.substring(2, groupId.length() - 1).trim();
                    String propertyValue = environment.getProperty(propertyKey);
                    if (!StringUtils.isEmpty(propertyValue)) {
                        groupId = propertyValue;
                    }
                }
                groupIds.add(groupId);
            }
            return groupIds;
        } else {
            // Without the annotation the handler belongs only to defaultGroup, so this relies on
            // initEventClient having run first.
            return Lists.newArrayList(defaultGroup);
        }
    }

    /**
     * 初始化事件与Handler映射
     */
    private void initHandlerMapping() {
        if (CollectionUtils.isEmpty(eventHandlers)) {
            return;
        }

        // Static flag: once set it stays true for the lifetime of the class. initHandlerExecutor
        // checks it.
        isHandlerEnable = true;

        EventHandlerMapping eventHandlerMapping = new EventHandlerMapping();
        for (EventHandler handler : eventHandlers) {
            // A handler with neither annotation is never registered. If both are present,
            // EventTopicSuffix wins.
            if (handler.getClass().isAnnotationPresent(EventTopicSuffix.class)) {
                // Reads the event class from the first type argument of the first interface the
                // handler class itself declares. The class must directly implement a parameterized
                // interface for this cast to succeed.
                ParameterizedType p = (ParameterizedType) handler.getClass().getGenericInterfaces()[0];
                Class eventClass = (Class<? extends BaseEvent>) p.getActualTypeArguments()[0];
                EventTopicSuffix eventTopicSuffix = handler.getClass().getAnnotation(EventTopicSuffix.class);
                registerHandlerMapping(eventHandlerMapping, handler, eventClass, eventTopicSuffix.value());
            } else if (handler.getClass().isAnnotationPresent(CustomTopic.class)) {
                CustomTopic customTopic = handler.getClass().getAnnotation(CustomTopic.class);
                String topic = customTopic.topic();
                // A handler whose CustomTopic has a blank topic is skipped without any log.
                if (StringUtils.isEmpty(topic)) {
                    continue;
                }
                // The annotation's suffix serves as the service code for custom handlers.
                registerCustomHandlerMapping(eventHandlerMapping, handler, topic, customTopic.suffix());
            }
        }

        // Stored even when no handler was actually registered, so subscribeEvent still runs over a
        // possibly empty mapping.
        lansatecEventManager.setEventHandlerMapping(eventHandlerMapping);
    }

    /**
     * 初始化事件处理执行器
     */
    private void initHandlerExecutor() {
        if (isHandlerEnable) {
            EventHandlerWorker eventHandlerWorker = new EventHandlerWorker();
            EventProperties.HandlerExecutorConfig handlerExecutorConfig = eventProperties.getHandlerExecutorConfig();
            // A SynchronousQueue holds no tasks. Once all maximumPoolSize threads are busy,
            // CallerRunsPolicy runs the task on the submitting thread. This slows intake instead
            // of rejecting events. Threads above the core size are released after 1000 ms idle.
            eventHandlerWorker.setPoolExecutor(new ThreadPoolExecutor(
                    handlerExecutorConfig.getCorePoolSize()
                    , handlerExecutorConfig.getMaximumPoolSize()
                    , 1000L
                    , TimeUnit.MILLISECONDS
                    , new SynchronousQueue()
                    , new NamedThreadFactory(eventProperties.getWorkerNamePrefix())
                    , new ThreadPoolExecutor.CallerRunsPolicy()));

            lansatecEventManager.setEventHandlerWorker(eventHandlerWorker);

        }
    }

    /**
     * Linear scan over all EventType constants. It returns null when no constant's event class
     * equals the given class, and that null becomes the type key in the mapping.
     */
    private EventType getEventType(Class<? extends BaseEvent> eventClass) {
        for (EventType eventType : EventType.values()) {
            if (eventType.getEventClass().equals(eventClass)) {
                return eventType;
            }
        }
        return null;
    }

    /**
     * 服务启动后向订阅队列订阅
     */
    private void subscribeEvent() throws IllegalAccessException, InstantiationException {
        /**
         * 事件与处理器映射
         */
        EventHandlerMapping eventHandlerMapping = lansatecEventManager.getEventHandlerMapping();
        // 没有配置任何事件处理Handler时无需订阅
        if (null == eventHandlerMapping) {
            // Reached when there are no handler beans, since initHandlerMapping returned before
            // setting a mapping.
            return;
        }
        // Bookkeeping of group to event type to service codes, filled by subscribe as each
        // subscription is made.
        Map<String, Map<EventType, Set<String>>> subscribedMap = new HashMap<>();
        // The handler map is nested as group, then event type, then service code. One subEvent
        // call is made per distinct triple.
        for (Map.Entry<String, Map<EventType, Map<String, List<EventHandler>>>> entry : eventHandlerMapping.getHandlerMap().entrySet()) {
            for (Map.Entry<EventType, Map<String, List<EventHandler>>> eventTypeMapEntry : entry.getValue().entrySet()) {
                for (String serviceCode : eventTypeMapEntry.getValue().keySet()) {
                    subscribe(subscribedMap, entry.getKey(), eventTypeMapEntry.getKey(), serviceCode);
                }
            }
        }

        Map<String, Map<String, Set<String>>> customSubscribedMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, List<CustomEventHandler>>>> entry : eventHandlerMapping.getCustomHandlerMap().entrySet()) {
            for (Map.Entry<String, Map<String, List<CustomEventHandler>>> subEntry : entry.getValue().entrySet()) {
                for (Map.Entry<String, List<CustomEventHandler>> handlerEntry : subEntry.getValue().entrySet()) {
                    for (CustomEventHandler customEventHandler : handlerEntry.getValue()) {
                        // The event class is taken from the handler's first declared generic
                        // interface, as for typed handlers. customSubscribe runs once per handler,
                        // so two handlers on the same topic and service code subscribe twice.
                        ParameterizedType p = (ParameterizedType) customEventHandler.getClass().getGenericInterfaces()[0];
                        Class eventClass = (Class<? extends CustomEvent>) p.getActualTypeArguments()[0];
                        customSubscribe(customSubscribedMap, entry.getKey(), subEntry.getKey(), handlerEntry.getKey(),eventClass);
                    }
                }
            }
        }


    }

    private void subscribe(Map<String, Map<EventType, Set<String>>> subscribedMap, String groupId, EventType eventType, String serviceCode) {

        // An empty group id is treated as the default group.
        if (StringUtils.isEmpty(groupId)) {
            groupId = defaultGroup;
        }

        Map<EventType, Set<String>> eventTypeServiceCodeMap = subscribedMap.get(groupId);

        if (null != eventTypeServiceCodeMap) {
            Set<String> serviceCodesSet = eventTypeServiceCodeMap.get(eventType);
            if (CollectionUtils.isEmpty(serviceCodesSet)) {
                eventTypeServiceCodeMap.put(eventType, Sets.newHashSet(serviceCode));
            } else {
                serviceCodesSet.add(serviceCode);
            }
        } else {
            eventTypeServiceCodeMap = new HashMap();
            eventTypeServiceCodeMap.put(eventType, Sets.newHashSet(serviceCode));
            subscribedMap.put(groupId, eventTypeServiceCodeMap);
        }
        // Throws, and so aborts startup, when a handler's group id is not among the configured
        // group-id values.
        EventClient eventClient = eventClientMap.get(groupId);
        if (null == eventClient) {
            throw new IllegalArgumentException(String.format("没有找到groupId[%s]对应的配置，请检查 ${lansatec.event.group-id} 配置", groupId));
        }
        eventClient.subEvent(eventType, serviceCode);
    }


    private void customSubscribe(Map<String, Map<String, Set<String>>> customSubscribedMap, String groupId, String topic, String serviceCode,Class<? extends CustomEvent> eventClass) throws IllegalAccessException, InstantiationException {

        if (StringUtils.isEmpty(groupId)) {
            groupId = defaultGroup;
        }

        Map<String, Set<String>> topicServiceCodeMap = customSubscribedMap.get(groupId);

        if (null != topicServiceCodeMap) {
            Set<String> serviceCodesSet = topicServiceCodeMap.get(topic);
            if (CollectionUtils.isEmpty(serviceCodesSet)) {
                topicServiceCodeMap.put(topic, Sets.newHashSet(serviceCode));
            } else {
                serviceCodesSet.add(serviceCode);
            }
        } else {
            topicServiceCodeMap = new HashMap();
            topicServiceCodeMap.put(topic, Sets.newHashSet(serviceCode));
            customSubscribedMap.put(groupId, topicServiceCodeMap);
        }

        EventClient eventClient = eventClientMap.get(groupId);
        if (null == eventClient) {
            throw new IllegalArgumentException(String.format("没有找到groupId[%s]对应的配置，请检查 ${lansatec.event.group-id} 配置", groupId));
        }
        // Class.newInstance needs an accessible no-arg constructor on the custom event class.
        // Otherwise the declared reflective exceptions propagate out of init.
        eventClient.subEvent(topic, serviceCode, eventClass.newInstance());
    }


    /**
     * 初始化客户端
     *
     * @param bootstrapServers 事件队列brokerList地址
     * @param groupId          消费组ID
     * @param isDefault        是否为缺省
     */
    private void initEventClient(String bootstrapServers, String groupId, Class<? extends EventListener> listenerClass, boolean isDefault) {
        // For a repeated group id the existing client is kept together with the listener class set
        // the first time, and the new listenerClass is ignored.
        EventClient eventClient = eventClientMap.get(groupId);
        if (null == eventClient) {
            eventClient = EventClient.getInstance(bootstrapServers, groupId);
            // init is called before the worker count and listener class are set on the client.
            eventClient.init();

            if (null != eventProperties.getFetchDataWorkerNumber()) {
                eventClient.setWorkNum(eventProperties.getFetchDataWorkerNumber());
            }

            eventClient.setListenerClass(listenerClass);


            eventClientMap.put(groupId, eventClient);
        }
        // Only the first group id from the property is passed with isDefault true.
        if (isDefault) {
            defaultGroup = groupId;
            defaultEventClient = eventClient;
        }
    }


    /**
     * 注册事件Handler关系
     */
    private <E extends BaseEvent> void registerHandlerMapping(EventHandlerMapping eventHandlerMapping, EventHandler<E> handler, Class<E> eventClass, String[] suffixes) {
        // The handler is registered separately under each of its groups.
        List<String> groupIds = extractGroupIds(handler);

        EventType eventType = getEventType(eventClass);
        for (String groupId : groupIds) {
            Map<String, List<EventHandler>> handlers = eventHandlerMapping.getServiceCodeHandlerListMap(groupId, eventType);

            // The first registration for a group and event type builds a new map and registers it.
            // Later handlers are added to the returned map without calling registerHandlers again.
            // Example: handler A with suffixes {"x","y"} followed by handler B with none gives
            // {"x":[A], "y":[A], "":[B]}.
            if (CollectionUtils.isEmpty(handlers)) {
                handlers = new HashMap<>();
                if (null != suffixes && suffixes.length != 0) {
                    for (String suffix : suffixes) {
                        handlers.put(suffix, Lists.newArrayList(handler));
                    }
                } else {
                    handlers.put(DEFAULT_SUFFIX, Lists.newArrayList(handler));
                }
                eventHandlerMapping.registerHandlers(groupId, eventType, handlers);
            } else {
                if (null != suffixes && suffixes.length != 0) {
                    for (String suffix : suffixes) {
                        List<EventHandler> currentHandlers = handlers.get(suffix);
                        if (CollectionUtils.isEmpty(currentHandlers)) {
                            currentHandlers = new ArrayList<>();
                        }
                        currentHandlers.add(handler);
                        handlers.put(suffix, currentHandlers);
                    }
                } else {
                    List<EventHandler> currentHandlers = handlers.get(DEFAULT_SUFFIX);
                    if (CollectionUtils.isEmpty(currentHandlers)) {
                        currentHandlers = new ArrayList<>();
                    }
                    currentHandlers.add(handler);
                    handlers.put(DEFAULT_SUFFIX, currentHandlers);
                }
            }
        }
    }

    /**
     * 注册自定义映射关系
     */
    private void registerCustomHandlerMapping(EventHandlerMapping eventHandlerMapping, EventHandler<? extends CustomEvent> handler, String topic, String serviceCode) {
        // As with typed handlers, the handler is added under every group named by @ConsumerGroup
        // or, failing that, the default group.
        List<String> groupIds = extractGroupIds(handler);

        for (String groupId : groupIds) {
            Map<String, List<CustomEventHandler>> customHandlers = eventHandlerMapping.getServiceCodeCustomHandlerListMap(groupId, topic);

            if (null == customHandlers) {
                customHandlers = new HashMap<>();
                // topic is never empty here because initHandlerMapping skips blank topics, so this
                // always keys by serviceCode. An empty serviceCode equals DEFAULT_SUFFIX anyway.
                if (StringUtils.isEmpty(topic)) {
                    customHandlers.put(DEFAULT_SUFFIX, Lists.newArrayList((CustomEventHandler) handler));
                } else {
                    customHandlers.put(serviceCode, Lists.newArrayList((CustomEventHandler) handler));
                }
                eventHandlerMapping.registerCustomHandlers(groupId, topic, customHandlers);
            } else {
                // Later handlers for the same group and topic are appended in place under their
                // service code, with an empty code going to the "" key.
                if (StringUtils.isEmpty(serviceCode)) {
                    List<CustomEventHandler> currentHandlers = customHandlers.get(DEFAULT_SUFFIX);
                    if (CollectionUtils.isEmpty(currentHandlers)) {
                        currentHandlers = new ArrayList<>();
                    }
                    currentHandlers.add((CustomEventHandler) handler);
                    customHandlers.put(DEFAULT_SUFFIX, currentHandlers);
                } else {
                    List<CustomEventHandler> currentHandlers = customHandlers.get(serviceCode);
                    if (CollectionUtils.isEmpty(currentHandlers)) {
                        currentHandlers = new ArrayList<>();
                    }
                    currentHandlers.add((CustomEventHandler) handler);
                    customHandlers.put(serviceCode, currentHandlers);
                }
            }
        }
    }
}
