/*
 * Boots a Spring application with the event library enabled and declares the handlers that the
 * tests drive. A device-status handler takes service codes north and south. An audit handler takes
 * north in the group named by the example.audit-group property, and a handler takes the orders
 * topic with suffix shop. Run as a program, main publishes four events, one of which no handler
 * takes, then waits a second for the handlers to print and exits. Each handler prints one line
 * naming itself, the event class, service code, message id and current thread, which the tests
 * match.
 */
package cn.lansatec.event.example;

import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.CustomEvent;
import cn.lansatec.cwos.client.event.event.DeviceStatusEvent;
import cn.lansatec.event.EnableLansatecEvent;
import cn.lansatec.event.LansatecEventManager;
import cn.lansatec.event.annotation.ConsumerGroup;
import cn.lansatec.event.annotation.CustomTopic;
import cn.lansatec.event.annotation.EventTopicSuffix;
import cn.lansatec.event.handler.CustomEventHandler;
import cn.lansatec.event.handler.EventHandler;
import cn.lansatec.event.listener.GroupEventListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * An application that uses the library: two consumer groups, a handler in each, and a custom
 * topic's handler. It publishes a few events, lets the handlers print them and exits.
 */
@SpringBootApplication
@EnableLansatecEvent
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        LansatecEventManager eventManager = context.getBean(LansatecEventManager.class);
        eventManager.publish(withServiceCode(new DeviceStatusEvent(), "north"));
        eventManager.publish(withServiceCode(new DeviceStatusEvent(), "south"));
        // no handler takes the "west" service code
        eventManager.publish(withServiceCode(new DeviceStatusEvent(), "west"));
        OrderEvent order = withServiceCode(new OrderEvent(), "shop");
        order.setTopic("orders");
        eventManager.publish(order);
        // Handlers run asynchronously; without the pause, exit could come before they print.
        Thread.sleep(1000);
        // the handler pool's threads would keep the JVM alive
        System.exit(SpringApplication.exit(context));
    }

    /**
     * Returns the same object with its concrete type, so a call fits inline, such as
     * withServiceCode(new DeviceStatusEvent(), "north").
     */
    public static <E extends BaseEvent> E withServiceCode(E event, String serviceCode) {
        event.setServiceCode(serviceCode);
        return event;
    }

    static void print(String handler, BaseEvent event) {
        // This format must stay in step with the prefix that LansatecEventTest matches.
        System.out.printf("%s got %s of %s (message %s) on %s%n", handler, event.getClass().getSimpleName(),
                event.getServiceCode(), event.getMessageId(), Thread.currentThread().getName());
    }

    /** Listener of the second consumer group, named by its listener-class property. */
    public static class AuditListener extends GroupEventListener {
    }

    public static class OrderEvent extends CustomEvent {
    }

    @Component
    @EventTopicSuffix({"north", "south"})
    public static class DeviceStatusHandler implements EventHandler<DeviceStatusEvent> {
        @Override
        public void onEvent(DeviceStatusEvent event) {
            print("DeviceStatusHandler", event);
        }
    }

    @Component
    @EventTopicSuffix("north")
    @ConsumerGroup(groupIds = "${example.audit-group}")
    public static class AuditDeviceStatusHandler implements EventHandler<DeviceStatusEvent> {
        @Override
        public void onEvent(DeviceStatusEvent event) {
            print("AuditDeviceStatusHandler", event);
        }
    }

    @Component
    @CustomTopic(topic = "orders", suffix = "shop")
    public static class OrderHandler implements CustomEventHandler<OrderEvent> {
        @Override
        public void onEvent(OrderEvent event) {
            print("OrderHandler", event);
        }
    }
}
