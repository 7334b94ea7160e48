/*
 * Starts the example application once for all tests and checks, through captured standard output,
 * which handlers run for events published through the manager, published by another client on the
 * same servers, or passed straight to a listener. Handlers print one line per event, and the
 * helpers match the start of that line on handler name, event class, service code and message id.
 * Tests that share the context therefore can't mistake one another's events. Handling runs on
 * other threads, so tests wait with Awaitility instead of checking once.
 */
package cn.lansatec.event;

import cn.lansatec.cwos.client.event.EventClient;
import cn.lansatec.cwos.client.event.event.AlarmEvent;
import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.event.DeviceStatusEvent;
import cn.lansatec.event.autoconfig.EventProperties;
import cn.lansatec.event.example.ExampleApplication;
import cn.lansatec.event.handler.EventHandlerWorker;
import cn.lansatec.event.listener.LansatecEventListener;
import cn.lansatec.event.task.EventHandleTask;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static cn.lansatec.event.example.ExampleApplication.withServiceCode;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The jobs of ../shared/JOBS.md, through the example application and its handlers, which print
 * each event they get.
 */
@ExtendWith(OutputCaptureExtension.class)
class LansatecEventTest {

    /**
     * Random servers keep this context's clients in a cluster of their own, apart from any other
     * context started in the same JVM.
     */
    private static final String SERVERS = "test-" + UUID.randomUUID();

    /**
     * Shared by every test; started in start() and closed in stop().
     */
    private static ConfigurableApplicationContext context;

    private static LansatecEventManager eventManager;

    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class, "--lansatec.event.bootstrap-servers=" + SERVERS);
        eventManager = context.getBean(LansatecEventManager.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static boolean handled(CapturedOutput output, String handler, BaseEvent event) {
        // A prefix only, because the thread number after example-handler- varies, as in
        // example-handler-3. It is built after publishing, when the event already carries its
        // message id.
        String line = String.format("%s got %s of %s (message %s) on example-handler-", handler,
                event.getClass().getSimpleName(), event.getServiceCode(), event.getMessageId());
        return output.getOut().lines().anyMatch(printed -> printed.startsWith(line));
    }

    private static void awaitHandled(CapturedOutput output, String handler, BaseEvent event) {
        // Polls until the line appears; if it never does, Awaitility's default timeout fails the
        // test.
        await().until(() -> handled(output, handler, event));
    }

    @Test
    void enablingTheLibraryBindsItsPropertiesAndInitializesAtStartup() {
        // The value comes from the program argument passed in start().
        assertEquals(SERVERS, context.getBean(EventProperties.class).getBootstrapServers());
        assertNotNull(context.getBean(LansatecEventInitializing.class));
        assertNotNull(eventManager.getEventHandlerMapping());
    }

    @Test
    void everyGroupHasAClientInTheClusterOfTheBootstrapServers(CapturedOutput output) {
        // A client of another group on the same servers plays a separate application publishing
        // into the cluster.
        EventClient otherApplication = EventClient.getInstance(SERVERS, "other-application");
        otherApplication.init();
        DeviceStatusEvent north = withServiceCode(new DeviceStatusEvent(), "north");
        otherApplication.pubEvent(north);
        awaitHandled(output, "DeviceStatusHandler", north);
        // The north event reaches both groups, each through its own handler.
        awaitHandled(output, "AuditDeviceStatusHandler", north);
    }

    @Test
    void aPublishedPlatformEventRunsTheHandlerOfItsTypeAndServiceCode(CapturedOutput output) {
        // South matches only DeviceStatusHandler, whose suffixes are north and south.
        DeviceStatusEvent south = withServiceCode(new DeviceStatusEvent(), "south");
        eventManager.publish(south);
        awaitHandled(output, "DeviceStatusHandler", south);
    }

    @Test
    void aCustomEventRunsTheHandlerOfItsTopicAndServiceCode(CapturedOutput output) {
        ExampleApplication.OrderEvent order = withServiceCode(new ExampleApplication.OrderEvent(), "shop");
        // The topic and service code together pick OrderHandler's orders topic with suffix shop.
        order.setTopic("orders");
        eventManager.publish(order);
        awaitHandled(output, "OrderHandler", order);
    }

    @Test
    void eachGroupRunsItsOwnHandlers(CapturedOutput output) {
        DeviceStatusEvent south = withServiceCode(new DeviceStatusEvent(), "south");
        DeviceStatusEvent north = withServiceCode(new DeviceStatusEvent(), "north");
        eventManager.publish(south);
        eventManager.publish(north);
        awaitHandled(output, "AuditDeviceStatusHandler", north);
        awaitHandled(output, "DeviceStatusHandler", north);
        awaitHandled(output, "DeviceStatusHandler", south);
        // Checked only after the three waits, which gives the south event time to reach the audit
        // group if that group took it.
        assertFalse(handled(output, "AuditDeviceStatusHandler", south));
    }

    @Test
    void aReceivedEventRunsOnTheHandlerPoolWhoseFutureYieldsTheMessageId(CapturedOutput output) throws Exception {
        DeviceStatusEvent north = withServiceCode(new DeviceStatusEvent(), "north");
        north.setMessageId("received-1");
        // Calls the audit group's listener directly, as the client does on delivery. The event is
        // not published, so it keeps the message id set above.
        new ExampleApplication.AuditListener().messageListener(north);
        awaitHandled(output, "AuditDeviceStatusHandler", north);

        EventHandlerWorker worker = new EventHandlerWorker();
        worker.setPoolExecutor((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
        // A task with a no-op handler on a one-thread pool; the future yields the event's message
        // id.
        assertEquals("received-1", worker.work(new EventHandleTask<>(north, event -> { })).get());
    }

    @Test
    void receivedEventsWithoutHandlers() {
        // Service code west has no handler, AlarmEvent has none, and neither does the refunds
        // topic; the plain listener must accept each without throwing.
        assertDoesNotThrow(() -> new LansatecEventListener().messageListener(withServiceCode(new DeviceStatusEvent(), "west")));
        assertDoesNotThrow(() -> new LansatecEventListener().messageListener(withServiceCode(new AlarmEvent(), "north")));
        ExampleApplication.OrderEvent refund = withServiceCode(new ExampleApplication.OrderEvent(), "shop");
        refund.setTopic("refunds");
        assertDoesNotThrow(() -> new LansatecEventListener().messageListener(refund));
    }
}
