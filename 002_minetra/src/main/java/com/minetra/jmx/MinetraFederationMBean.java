/*
 * Exposes a database driver to JMX as a dynamic, open-type MBean and relays its fatal errors as
 * JMX notifications. The metadata is built once, statically, from the composite row type, the
 * table type and the MBeanInfo, and each of these depends on the one before it. Each instance
 * wraps one driver and registers an observer on it in the constructor. That observer turns
 * fatal-error events into notifications through this bean's broadcaster. Attribute reads and
 * operations are dispatched by comparing name strings against the names declared in the MBeanInfo,
 * so the two must be kept in step.
 */
package com.minetra.jmx;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Management bean implementation to use with the <code>JMX</code> Management Interface.
 */
public class MinetraFederationMBean implements DynamicMBean, NotificationEmitter {
    /**
     * Used as the class name in the MBeanInfo and in every error message thrown by the dispatch
     * methods.
     */
    private static final String CLASS_NAME = MinetraFederationMBean.class.getName();

    /**
     * Serves both as the item names of the row type and as the value order when each row is built
     * in getAttribute; "Index" is also the table's key column.
     */
    private static final String[] itemNames = {"Index", "Name", "Value"};
    /**
     * Static fields initialize in textual order, so this must follow itemNames, and the table type
     * and MBeanInfo must come after it; reordering them would hand null to a constructor.
     */
    private static final CompositeType statisticsRowType = createStatisticsRowType();
    private static final TabularType statisticsTableType = createStatisticsTableType();
    private static final MBeanInfo mBeanInfo = createMBeanInfo();

    /**
     * The driver chosen at construction; all attributes and operations act on it.
     */
    private final MinetraDriverIf driver;
    private final NotificationBroadcasterSupport notificationBroadcaster;
    /**
     * Kept in a field so the same observer object stays referenced for the bean's lifetime after
     * it is registered with the driver.
     */
    private final MinetraDriverIf.MinetraDriverObserverIf driverObserver;

    /**
     * The broadcaster is created before the observer is registered, so a fatal event raised during
     * or after registration always finds a broadcaster to send on.
     */
    private MinetraFederationMBean(MinetraDriverIf driver) {
        notificationBroadcaster = new NotificationBroadcasterSupport();
        driverObserver = new MinetraDriverIf.MinetraDriverObserverIf() {
            // Per-observer notification counter that starts at 0 and rises by one for each
            // fatal-error notification sent.
            private long sequenceNumber;

            public void notify(int event, MinetraDriverIf driver, Object arg) {
                // Only event code 1 is handled, and arg is then expected to be a Throwable; every
                // other event code is ignored.
                switch (event) {
                    // fatal driver error: broadcast the stack trace
                    case 1:
                        Throwable error = (Throwable) arg;
                        StringWriter stringWriter = new StringWriter();
                        error.printStackTrace(new PrintWriter(stringWriter));
                        // The notification source is the observer object, not the MBean, and the
                        // message is the full stack trace text of the error.
                        getNotificationBroadcaster(MinetraFederationMBean.this).sendNotification(
                                new Notification("com.minetra.kernel.fatalerror", this, sequenceNumber++, stringWriter.toString()));
                        break;
                }
            }
        };
        this.driver = driver;
        driver.addObserver(driverObserver);
    }

    /**
     * Constructor using the {@link com.minetra.MinetraDriverFactory#getDriver default} X-Hive/DB driver.
     */
    public MinetraFederationMBean() {
        this(MinetraDriverFactory.getDriver());
    }

    /**
     * Constructor using the {@link com.minetra.MinetraDriverFactory X-Hive/DB driver}
     * for the given bootstrap file.
     *
     * @param bootstrapFileName full path of bootstrap file, or remote URL
     */
    public MinetraFederationMBean(String bootstrapFileName) {
        this(MinetraDriverFactory.getDriver(bootstrapFileName));
    }

    private static CompositeType createStatisticsRowType() {
        try {
            return new CompositeType("Statistics row", "Type of row of statistics table",
                    itemNames,
                    new String[]{"Index of statistics counter", "Name of statistics counter", "Value of statistics counter"},
                    new OpenType[]{SimpleType.INTEGER, SimpleType.STRING, SimpleType.LONG});
        } catch (OpenDataException exception) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
        }
    }

    private static TabularType createStatisticsTableType() {
        try {
            return new TabularType("Statistics", "Type of statistics table", statisticsRowType, new String[]{"Index"});
        } catch (OpenDataException exception) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
        }
    }

    private static MBeanInfo createMBeanInfo() {
        // The attribute flags (true, false, false) mark both attributes as readable, not writable,
        // and not boolean "is" getters, which matches setAttribute rejecting every name.
        String description = "X-Hive/DB JMX Management Interface";

        OpenMBeanAttributeInfo attributeBootstrap = new OpenMBeanAttributeInfoSupport(
                "bootstrapFileName", "Full path of bootstrap file or remote URL",
                SimpleType.STRING, true, false, false);
        OpenMBeanAttributeInfo attributeStats = new OpenMBeanAttributeInfoSupport(
                "statistics", "Performance statistics",
                statisticsTableType, true, false, false);
        OpenMBeanAttributeInfo[] attributes = new OpenMBeanAttributeInfo[]{
                attributeBootstrap, attributeStats,
        };

        // A null parameter array declares a no-argument constructor.
        OpenMBeanConstructorInfo constructorDefault = new OpenMBeanConstructorInfoSupport(
                "Default constructor", "Uses default bootstrap file",
                null);
        OpenMBeanConstructorInfo constructorFilename = new OpenMBeanConstructorInfoSupport(
                "Constructor with bootstrap file", "Uses specified bootstrap file",
                new OpenMBeanParameterInfo[]{
                        new OpenMBeanParameterInfoSupport(
                                "bootstrapFileName",
                                "Full path of bootstrap file or remote URL", SimpleType.STRING),
                });
        OpenMBeanConstructorInfo[] constructors = new OpenMBeanConstructorInfo[]{
                constructorDefault, constructorFilename,
        };

        // These operation names must match the string comparisons in invoke; an operation listed
        // here but missing there ends in a ReflectionException.
        OpenMBeanOperationInfo operationResetStats = new OpenMBeanOperationInfoSupport(
                "reset", "Reset all performance statistics",
                null,
                SimpleType.VOID, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationInitDriver = new OpenMBeanOperationInfoSupport(
                "start", "Initialize the X-Hive/DB subsystem",
                new OpenMBeanParameterInfo[]{
                        new OpenMBeanParameterInfoSupport(
                                "cachePages",
                                "The number of cache pages of the server",
                                SimpleType.INTEGER),
                },
                SimpleType.VOID, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationCloseDriver = new OpenMBeanOperationInfoSupport(
                "stop", "Stop the X-Hive/DB subsystem",
                null,
                SimpleType.VOID, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo operationStartListener = new OpenMBeanOperationInfoSupport(
                "startListener", "Start a listener thread for remote connections, returns listen TCP port number",
                new OpenMBeanParameterInfo[]{
                        new OpenMBeanParameterInfoSupport(
                                "port",
                                "The TCP port to listen on",
                                SimpleType.INTEGER),
                },
                SimpleType.INTEGER, MBeanOperationInfo.ACTION);
        OpenMBeanOperationInfo[] operations = new OpenMBeanOperationInfo[]{
                operationResetStats, operationInitDriver, operationCloseDriver, operationStartListener,
        };

        // Declares the single notification type that the driver observer emits, so clients can
        // subscribe to it.
        MBeanNotificationInfo haltInfo = new MBeanNotificationInfo(
                new String[]{"com.minetra.kernel.fatalerror"},
                Notification.class.getName(),
                "X-Hive/DB server halt on fatal error");
        MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[]{
                haltInfo,
        };
        return new OpenMBeanInfoSupport(CLASS_NAME, description,
                attributes, constructors, operations, notifications);
    }

    /**
     * Resolves the two declared attributes by exact name; any other name, including differing
     * case, throws AttributeNotFoundException.
     */
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeName == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute name cannot be null"),
                    "Cannot invoke a getter of " + CLASS_NAME + " with null attribute name");
            throw exception;
        }
        if (attributeName.equals("bootstrapFileName")) {
            return driver.getFederationBootFileName();
        }
        if (attributeName.equals("statistics")) {
            Map<String, Number> statsMap;
            // Statistics are read only from an initialized driver; otherwise a single placeholder
            // row keeps the table non-empty.
            if (driver.isInitialized()) {
                statsMap = driver.getStatistics();
            } else {
                statsMap = Collections.singletonMap("Server not running", Long.valueOf(0));
            }
            TabularData statsTable = new TabularDataSupport(statisticsTableType);
            // Rows are numbered in the map's iteration order, and the number is the table key, so
            // keys stay unique. For example, a map with two counters yields rows (0, name1,
            // value1) and (1, name2, value2).
            int n = 0;
            for (Map.Entry<String, Number> entry : statsMap.entrySet()) {
                try {
                    // The row type declares the value as LONG, so a counter whose Number is not a
                    // Long makes this constructor throw OpenDataException, which is rethrown as
                    // MinetraException.
                    CompositeData data = new CompositeDataSupport(
                            statisticsRowType, itemNames,
                            new Object[]{Integer.valueOf(n++), entry.getKey(), entry.getValue()});
                    statsTable.put(data);
                } catch (OpenDataException exception) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, exception);
                }
            }
            return statsTable;
        }
        throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute in " + CLASS_NAME);
    }

    /**
     * Every attribute is read-only, so a non-null attribute always ends in an exception:
     * RuntimeOperationsException for a null name, otherwise AttributeNotFoundException.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        if (attribute == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute cannot be null"),
                    "Cannot invoke a setter of " + CLASS_NAME + " with null attribute");
            throw exception;
        }
        String name = attribute.getName();
        if (name == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute name cannot be null"),
                    "Cannot invoke the setter of " + CLASS_NAME + " with null attribute name");
            throw exception;
        }
        throw new AttributeNotFoundException("Attribute " + name + " not found in " + CLASS_NAME);
    }

    public AttributeList getAttributes(String[] attributeNames) {
        if (attributeNames == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("attributeNames[] cannot be null"),
                    "Cannot invoke a getter of " + CLASS_NAME);
            throw exception;
        }
        AttributeList resultList = new AttributeList();
        for (String name : attributeNames) {
            try {
                // Any unknown name aborts the whole call with an MinetraException rather than being
                // skipped in the result list.
                Object value = getAttribute(name);
                resultList.add(new Attribute(name, value));
            } catch (JMException jme) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
            }
        }
        return resultList;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        if (attributes == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("AttributeList attributes cannot be null"),
                    "Cannot invoke a setter of " + CLASS_NAME);
            throw exception;
        }
        AttributeList resultList = new AttributeList();
        // Each element is cast to Attribute, then set and read back. Because setAttribute always
        // throws, only an empty list returns normally, and it returns an empty result.
        for (Object attrObj : attributes) {
            Attribute attr = (Attribute) attrObj;
            String name = attr.getName();
            try {
                setAttribute(attr);
                Object value = getAttribute(name);
                resultList.add(new Attribute(name, value));
            } catch (JMException jme) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, jme);
            }
        }
        return resultList;
    }

    /**
     * Dispatch uses actionName alone; the signature array is never consulted, and params are cast
     * by position.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        if (actionName == null) {
            RuntimeOperationsException exception = new RuntimeOperationsException(
                    new IllegalArgumentException("Operation name cannot be null"),
                    "Cannot invoke a null operation in " + CLASS_NAME);
            throw exception;
        }
        if (actionName.equals("reset")) {
            // Reset clears the driver's statistics map only when the driver is running; on a
            // stopped driver it does nothing and still returns null.
            if (driver.isInitialized()) {
                driver.getStatistics().clear();
            }
            return null;
        }
        if (actionName.equals("start")) {
            // Expects params[0] to be an Integer page count; a null array or a null element fails
            // with a runtime exception before init is called.
            int cachePages = ((Integer) params[0]).intValue();
            driver.init(cachePages);
            return null;
        }
        if (actionName.equals("stop")) {
            driver.close();
            return null;
        }
        if (actionName.equals("startListener")) {
            Integer port = (Integer) params[0];
            try {
                // A null port, like port 0, makes the socket bind to a port the system chooses;
                // the returned value is the port actually bound, so callers learn the chosen
                // number.
                ServerSocket socket = new ServerSocket(port == null ? 0 : port.intValue());
                driver.startListenerThread(socket);
                return Integer.valueOf(socket.getLocalPort());
            } catch (IOException ioe) {
                // Wrapping the bind failure as an MBeanException reports it to the JMX client as
                // an operation error.
                throw new MBeanException(ioe);
            }
        }
        // Unknown operation names are reported the way the DynamicMBean contract expects, as a
        // ReflectionException wrapping NoSuchMethodException.
        throw new ReflectionException(
                new NoSuchMethodException(actionName),
                "Cannot find the operation " + actionName + " in " + CLASS_NAME);
    }

    public MBeanInfo getMBeanInfo() {
        // Returns the shared static metadata; every instance describes the same attributes,
        // operations and notifications.
        return mBeanInfo;
    }

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        notificationBroadcaster.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationBroadcaster.removeNotificationListener(listener);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
        notificationBroadcaster.removeNotificationListener(listener, filter, handback);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        // Derived from the static MBeanInfo, so it lists only the fatal-error notification type.
        return getMBeanInfo().getNotifications();
    }

    /**
     * Get broadcaster for JMX notifications.
     */
    public static NotificationBroadcasterSupport getNotificationBroadcaster(
            MinetraFederationMBean bean) {
        // Static accessor that the anonymous observer uses to reach the enclosing bean's
        // broadcaster when sending notifications.
        return bean.notificationBroadcaster;
    }
}
