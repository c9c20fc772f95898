/*
 * Builds and wires one complete set of ticket-management components and hands them out through a
 * components object. A database-backed read DAO is wrapped by a caching DAO, and the write DAO,
 * permission and action checkers, reader and manipulators are built on the cached one. Before
 * anything is initialized, the code checks keys that plugins registered for fields, attributes,
 * search tags and ticket tags. It then initializes the DAOs, event listeners and reader in that
 * order. The nested classes are the views handed out: a system reader with a fixed read-write
 * context, a reader that checks the current user's permissions, and a maintenance facade that
 * mostly delegates to the manipulator but does processing-time and user-reference updates itself
 * under a per-ticket lock.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketMaintenance;
import com.inet.helpdesk.core.ticketmanager.TicketManagerComponents;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TextSearchParameters;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOWithCache;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.internal.generated.GeneratedAttributeChangeEventSenderImpl;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.search.TicketSearchEngine;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import srv.ServerInitializer;

public class TicketManagerFactoryImpl implements TicketManagerFactory
{

    /**
     * Keys that registered ticket fields, attributes and pluggable search tags may not use. The
     * check lowercases each entry and looks for it with contains, so a registered key must equal
     * that lowercased form exactly, for example "tickettags", to be reported.
     */
    private static final List<String> RESERVED_TICKET_KEYS = Collections
            .unmodifiableList(Arrays.asList("bundleslave", "workflowslave", "reasteptext", "tickettags"));

    /**
     * Holds no state of its own; each call to create builds new DAO, cache, engine and checker
     * instances.
     */
    public TicketManagerFactoryImpl()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TicketManagerComponents create()
    {
        // Precondition: the server's database connection must already be initialized, otherwise an
        // IllegalStateException is thrown before any component is built.
        if (!ServerInitializer.getInstance().isConnectionInitialized())
        {
            throw new IllegalStateException("[TicketManager] Connection to database was not eshablished yet!");
        }

        // prepare all the instances
        ServerPluginManager spm = ServerPluginManager.getInstance();

        // One ConnectionFactory from the plugin manager is shared by the raw read DAO, the write
        // DAO and the ID generator.
        ConnectionFactory connectionFactory = spm.getSingleInstance(ConnectionFactory.class);

        TicketReadDAOImpl readDAO = new TicketReadDAOImpl(connectionFactory);
        // Most components get this caching wrapper, but TicketMaintenanceImpl below is given the
        // uncached readDAO. The wrapper holds the same readDAO instance that is initialized
        // further down.
        TicketReadDAOWithCache readDAOWithCache = new TicketReadDAOWithCache(readDAO);
        // The write DAO is given the cached read DAO, and its cache cleaner is what maintenance
        // uses to drop cached tickets and steps after writing.
        TicketWriteDAO writeDAO = new TicketWriteDAO(connectionFactory, readDAOWithCache);

        IDGenerator idGenerator = new IDGenerator(connectionFactory);

        TicketSearchDataCache searchDataCache = new TicketSearchDataCache();
        TicketSearchEngine searchEngine = new TicketSearchEngine();
        // This single search data cache is shared by the index updater, the reader, the internal
        // manipulator and the search-engine init inside the veto power.
        IndexUpdateAndEvents indexUpdateAndEvents = new IndexUpdateAndEvents(searchDataCache);

        TicketPermissionCheckerImpl permissionChecker = new TicketPermissionCheckerImpl(readDAOWithCache);
        // The reader must exist before the action checker, which takes it as a constructor
        // argument.
        TicketReaderImpl reader = new TicketReaderImpl(readDAOWithCache, searchDataCache, searchEngine);
        TicketActionCheckerImpl actionChecker = new TicketActionCheckerImpl(reader, permissionChecker);

        TicketManipulatorInternal manipulator = new TicketManipulatorInternal(
                readDAOWithCache,
                writeDAO,
                reader,
                searchDataCache,
                actionChecker,
                permissionChecker);
        // Registers the reader through a static setter, so this effect reaches beyond the returned
        // components object.
        NewTicketDataConnectorImpl.setReaderImpl(reader);

        // The manipulator handed out by getManipulator and used by maintenance; it receives the
        // internal manipulator plus the index updater and ID generator.
        TicketManipulatorImpl manipulatorCtrl = new TicketManipulatorImpl(
                manipulator,
                permissionChecker,
                actionChecker,
                readDAOWithCache,
                writeDAO,
                indexUpdateAndEvents,
                idGenerator);

        TicketMaintenance maintenance = new TicketMaintenanceImpl(
                manipulatorCtrl,
                readDAO,
                writeDAO,
                indexUpdateAndEvents);

        // initialize all the things
        try
        {
            // The key checks run before any DAO init, so a duplicate or reserved key stops
            // creation before the DAOs receive the conflicting definitions. Their
            // IllegalArgumentException lands in the catch below like any init failure.
            throwIfThereAreProblemsWithKeysOfRegisteredTicketFieldsAndAttributesAndPluggableSearchTags();
            throwIfThereAreProblemsWithKeysOfRegisteredReaStepFieldsAndAttributes();
            throwIfThereAreProblemsWithKeysOfRegisteredTicketTags();

            // The raw DAO is initialized with the current plugin lists; the cached wrapper built
            // above delegates to this same instance.
            readDAO.init(
                    spm.get(TicketField.class),
                    spm.get(TicketAttribute.class),
                    spm.get(ReaStepField.class),
                    spm.get(ReaStepAttribute.class));

            // The write DAO only takes field lists; attributes are not passed here.
            writeDAO.init(
                    spm.get(TicketField.class),
                    spm.get(ReaStepField.class));

            // Listeners are read from the plugin manager once here and attached to the shared
            // index updater used by the manipulator, maintenance and generated-attribute sender.
            spm.get(TicketEventListener.class).stream()
                    .forEach(listener -> indexUpdateAndEvents.registerListener(listener));

            // Reader init comes last, after the DAOs it reads through have been initialized.
            reader.init();

        }
        catch (Exception ex)
        {
            // Any exception from the key checks, DAO init, listener registration or reader init is
            // logged as fatal on the config logger and then passed to ErrorCode.throwAny.
            LogManager.getConfigLogger().fatal(ex);
            ErrorCode.throwAny(ex);
        }

        // The veto power is only created here; the search engine itself is initialized later, when
        // the veto power runs its callback.
        TicketManagerVetoPower vetoPower = createVetoPower(searchEngine, searchDataCache);
        GeneratedAttributeChangeEventSender sender = new GeneratedAttributeChangeEventSenderImpl(indexUpdateAndEvents,
                readDAOWithCache, reader);
        // The components object receives the raw TicketReaderImpl and wraps it itself into the
        // permission-checking and system reader views.
        return new TicketManagerComponentsImpl(reader, permissionChecker, actionChecker, vetoPower, writeDAO,
                manipulatorCtrl, maintenance, manipulator.getSubOperations(), sender);
    }

    /**
     * Ticket tag keys are integers and must be unique among themselves. For example, keys [1, 2,
     * 2] give size 3 but 2 distinct values, so an IllegalArgumentException lists all three keys.
     */
    private void throwIfThereAreProblemsWithKeysOfRegisteredTicketTags()
    {
        List<SearchTagTicketTags.TicketTag> ticketTags = ServerPluginManager.getInstance()
                .get(SearchTagTicketTags.TicketTag.class);

        List<Integer> allKeys = ticketTags.stream()
                .map(DisplayableKey::getKey).collect(Collectors.toList());
        long distinctKeysCount = allKeys.stream().distinct().count();

        if (allKeys.size() != distinctKeysCount)
        {
            throw new IllegalArgumentException(
                    "Keys among registered ticket tags must be unique. Keys of registered ticket tags: " + allKeys);
        }
    }

    /**
     * The callback takes a reindex flag. Each run initializes the search engine with the shared
     * data cache; only when the flag is true does it start asynchronous reindexing of both the
     * ticket engine and the slave-info engine. The IOException from init is rethrown as
     * UncheckedIOException because the lambda cannot throw a checked exception.
     */
    public static TicketManagerVetoPower createVetoPower(final TicketSearchEngine searchEngine,
                                                         final TicketSearchDataCache searchDataCache)
    {
        return new TicketManagerVetoPower(
                reindex -> {
                    try
                    {
                        searchEngine.init(searchDataCache);
                        if (reindex)
                        {
                            searchEngine.getSearchEngine().reIndexAsync();
                            searchEngine.getSlaveInfoEngine().reIndexAsync();
                        }
                    }
                    catch (IOException ex)
                    {
                        throw new UncheckedIOException(ex);
                    }
                });
    }

    /**
     * Keys must be unique across all three kinds together, not just within each kind. For example,
     * fields [a, b], attributes [b] and tags [c] give 4 keys but 3 distinct ones, so the first
     * exception is thrown with the three lists shown separately. Only if that passes are the
     * reserved keys checked.
     */
    private void throwIfThereAreProblemsWithKeysOfRegisteredTicketFieldsAndAttributesAndPluggableSearchTags()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        // The list from the plugin manager is only read here, through an unmodifiable view.
        List<TicketField> ticketFields = Collections.unmodifiableList(spm.get(TicketField.class));
        List<String> fieldKeys = ticketFields.stream()
                .map(Field::getKey).collect(Collectors.toList());

        List<TicketAttribute> ticketAttributes = Collections.unmodifiableList(spm.get(TicketAttribute.class));
        List<String> attributeKeys = ticketAttributes.stream()
                .map(Field::getKey).collect(Collectors.toList());

        List<PluggableTicketSearchTag> pluggableSearchTags = Collections
                .unmodifiableList(spm.get(PluggableTicketSearchTag.class));
        // For search tags the compared key is the tag string of each tag's search tag, not a Field
        // key.
        List<String> pluggableSearchTagKeys = pluggableSearchTags.stream()
                .map(pst -> pst.getSearchTag().getTag()).collect(Collectors.toList());

        List<String> allRegisteredKeys = new ArrayList<>();
        allRegisteredKeys.addAll(fieldKeys);
        allRegisteredKeys.addAll(attributeKeys);
        allRegisteredKeys.addAll(pluggableSearchTagKeys);

        // Counting distinct values against the total is enough to detect any duplicate; the
        // message does not say which key is repeated.
        long distinctKeysCount = allRegisteredKeys.stream().distinct().count();

        if (allRegisteredKeys.size() != distinctKeysCount)
        {
            String msgPartWithKeys = String.format(
                    "Keys of registered fields: %s."
                            + " Keys of registered attributes: %s."
                            + " Keys of registered pluggable search tags: %s.",
                    fieldKeys, attributeKeys, pluggableSearchTagKeys);
            throw new IllegalArgumentException(
                    "Keys among registered ticket fields and attributes and pluggable search tags must be unique. "
                            + msgPartWithKeys);
        }

        List<String> foundReservedKeys = new ArrayList<>();
        for (String reservedKey : RESERVED_TICKET_KEYS)
        {
            // A registered key matches only when it equals the lowercased reserved key, because
            // contains compares with equals.
            if (allRegisteredKeys.contains(reservedKey.toLowerCase()))
            {
                foundReservedKeys.add(reservedKey);
            }
        }

        // All reserved keys found are reported together in one exception, in the order of
        // RESERVED_TICKET_KEYS.
        if (!foundReservedKeys.isEmpty())
        {
            String msg = String.format(
                    "Registered ticket fields and attributes may not have keys that are reserved: %s",
                    foundReservedKeys);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Rea-step field and attribute keys must be unique across both lists combined. For example,
     * fields [x] and attributes [x, y] give 3 keys but 2 distinct ones, which throws. Unlike the
     * ticket check, no reserved-key test follows.
     */
    private void throwIfThereAreProblemsWithKeysOfRegisteredReaStepFieldsAndAttributes()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        List<ReaStepField> reaStepFields = Collections.unmodifiableList(spm.get(ReaStepField.class));
        List<String> fieldKeys = reaStepFields.stream()
                .map(Field::getKey).collect(Collectors.toList());

        List<ReaStepAttribute> reaStepAttributes = Collections.unmodifiableList(spm.get(ReaStepAttribute.class));
        List<String> attributeKeys = reaStepAttributes.stream()
                .map(Field::getKey).collect(Collectors.toList());

        List<String> fieldAndAttributeKeys = new ArrayList<>();
        fieldAndAttributeKeys.addAll(fieldKeys);
        fieldAndAttributeKeys.addAll(attributeKeys);

        long distinctFieldAndAttributeKeysCount = fieldAndAttributeKeys.stream().distinct().count();

        if (fieldAndAttributeKeys.size() != distinctFieldAndAttributeKeysCount)
        {
            String msg = String.format(
                    "Keys among registered rea-step fields and attributes must be unique."
                            + " Keys of registered fields: %s."
                            + " Keys of registered attributes: %s.",
                    fieldKeys, attributeKeys);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Value holder returned by create. getReader hands out the permission-checking wrapper, while
     * getReaderForSystem reads through the same TicketReaderImpl with a fixed read-write context.
     */
    public static class TicketManagerComponentsImpl implements TicketManagerComponents
    {

        private final TicketManipulatorImpl manipulatorForSupporter;

        private final TicketMaintenance maintenance;

        /**
         * These fields are not final but are only assigned in the constructor.
         */
        private TicketReaderForSystem readerForSystem;

        private TicketReader reader;

        private TicketActionChecker actionChecker;

        private TicketPermissionChecker permissionChecker;

        private TicketManagerVetoPower vetoPower;

        private TicketSubOperations innerOperations;

        private GeneratedAttributeChangeEventSender generatedAttSender;

        /**
         * Builds both reader views over the one TicketReaderImpl passed in, so they share its
         * caches and search engines.
         */
        public TicketManagerComponentsImpl(@Nonnull TicketReaderImpl reader,
                TicketPermissionChecker permissionChecker,
                TicketActionCheckerImpl actionChecker,
                TicketManagerVetoPower vetoPower,
                TicketWriteDAO writeDao,
                TicketManipulatorImpl manipulatorCtrl,
                TicketMaintenance maintenance,
                TicketSubOperations innerOps,
                GeneratedAttributeChangeEventSender generatedAttSender)
        {
            this.generatedAttSender = generatedAttSender;

            // The wrapper checks permissions through the same checker that
            // getTicketPermissionChecker exposes.
            TicketReaderWrapper ticketReaderWrapper = new TicketReaderWrapper(reader, permissionChecker);
            this.readerForSystem = new TicketReaderForSystemImpl(reader);
            this.manipulatorForSupporter = manipulatorCtrl;

            this.maintenance = maintenance;

            this.actionChecker = actionChecker;
            this.reader = ticketReaderWrapper;
            this.permissionChecker = permissionChecker;

            this.vetoPower = vetoPower;
            this.innerOperations = innerOps;
        }

        @Override
        public TicketReaderForSystem getReaderForSystem()
        {
            return this.readerForSystem;
        }

        @Override
        public TicketManipulator getManipulator()
        {
            return this.manipulatorForSupporter;
        }

        @Override
        public TicketMaintenance getMaintenance()
        {
            return this.maintenance;
        }

        @Override
        public TicketReader getReader()
        {
            return this.reader;
        }

        @Override
        public TicketActionChecker getActionChecker()
        {
            return this.actionChecker;
        }

        @Override
        public TicketPermissionChecker getTicketPermissionChecker()
        {
            return this.permissionChecker;
        }

        @Override
        public TicketManagerVetoPower getVetoPower()
        {
            return this.vetoPower;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketSubOperations getTicketInnerOperations()
        {
            return innerOperations;
        }

        @Override
        public GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender()
        {
            return generatedAttSender;
        }

    }

    /**
     * System-level reader that does not ask the permission checker. Each ticket read passes a
     * fixed TicketPermissionContext with supporter permission READWRITE.
     */
    private static class TicketReaderForSystemImpl implements TicketReaderForSystem
    {

        private TicketReaderImpl reader;

        public TicketReaderForSystemImpl(TicketReaderImpl reader)
        {
            this.reader = reader;
        }

        @Override
        public IndexSearchEngine<Integer> getSearchEngine()
        {
            return this.reader.getSearchEngine();
        }

        @Override
        public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
        {
            return this.reader.getSlaveInfoEngine();
        }

        @Override
        public TicketVO getTicket(int ticketID)
        {
            // The context is built anew on each call with the same fixed values.
            return this.reader.getTicket(ticketID,
                    new TicketPermissionContext(false, TicketPermissionContext.SupporterPermission.READWRITE));
        }

        @Override
        public ReaStepVO getReaStep(int reaStepID)
        {
            return this.reader.getReaStep(reaStepID);
        }

        @Override
        public ReaStepTextVO getReaStepText(int reaStepID)
        {
            return this.reader.getReaStepText(reaStepID);
        }

        @Override
        public List<ReaStepVO> getReaStepsForTicket(int ticketID)
        {
            // Same fixed read-write context as getTicket, and bundle steps are always excluded
            // here.
            return this.reader.getReaStepsForTicket(
                    ticketID,
                    new TicketPermissionContext(false, TicketPermissionContext.SupporterPermission.READWRITE),
                    BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
        }

        @Override
        public List<Integer> searchTicketsForUser(int userId, TicketSearchFilterOptions options)
        {
            // The overload without text parameters forwards null for TextSearchParameters.
            return searchTicketsForUser(userId, options, null);
        }

        @Override
        public List<Integer> searchTicketsForUser(int userId,
                                                  TicketSearchFilterOptions options,
                                                  TextSearchParameters params)
        {
            // The search runs as the given user: a UserAccountScope is opened for that user's
            // account ID and closed by try-with-resources after the search, so it covers only this
            // call.
            try (UserAccountScope scope = UserAccountScope.create(HDUsersAndGroups.getUserAccount(userId).getID()))
            {
                return this.reader.searchTicketsForUser(options, params);
            }
        }

        @Override
        public List<TicketVO> getTickets(Collection<Integer> ticketIDs)
        {
            // The boolean flag is passed as false for every call through this view.
            return this.reader.getTickets(ticketIDs, false);
        }

        @Override
        public List<TicketVOSingle> getTicketsInBundle(int bundleID, boolean includeMasterTicket)
        {
            return this.reader.getTicketsInBundle(bundleID, includeMasterTicket);
        }

    }

    /**
     * Maintenance operations. The delete, move, auto-close and step-text actions delegate to the
     * manipulator. Processing-time updates and user-reference removal are done here through the
     * uncached read DAO and the write DAO.
     */
    private static class TicketMaintenanceImpl implements TicketMaintenance
    {

        private final TicketManipulatorImpl manipulatorImpl;

        private final TicketReadDAO readDAO;

        private final TicketWriteDAO writeDAO;

        private final IndexUpdateAndEvents indexUpdateAndEvents;

        public TicketMaintenanceImpl(TicketManipulatorImpl manipulatorImpl,
                TicketReadDAO readDAO,
                TicketWriteDAO writeDAO,
                IndexUpdateAndEvents indexUpdateAndEvents)
        {
            this.manipulatorImpl = manipulatorImpl;
            this.readDAO = readDAO;
            this.writeDAO = writeDAO;
            this.indexUpdateAndEvents = indexUpdateAndEvents;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteTicket(int bundleID)
        {
            this.manipulatorImpl.deleteTicketForever(bundleID);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteAllTicketsMarkedAsDeleted()
        {
            this.manipulatorImpl.deleteForeverAllTicketsMarkedAsDeleted();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteTicketsByDate(long lastModified)
        {
            this.manipulatorImpl.deleteTicketsForeverByDate(lastModified);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteTicketsByID(int fromID, int toID)
        {
            this.manipulatorImpl.deleteTicketsForeverByID(fromID, toID);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveAllTicketsFromDeletedResources(List<Integer> deletedResourceIDs, int targetResID)
        {
            this.manipulatorImpl.moveAllTicketsFromDeletedResources(deletedResourceIDs, targetResID);
        }

        /**
         * Validation order: the step must exist, the processing time must pass the field's
         * validation, then the step's ticket must exist, all before locking. When
         * updateLastChanged is true, the ticket's last-changed time becomes the processing start;
         * otherwise it becomes the current time.
         */
        @Override
        public void updateReaStepProcessingTime(int stepID, ProcessingTime processingTime, boolean updateLastChanged)
        {
            ReaStepVO reaStep = this.readDAO.getReaStep(stepID);
            TicketPreconditionChecks.throwIfReaStepDoesNotExists(reaStep, stepID);

            ReaStepVO.FIELD_PROCESSING_TIME.validate(processingTime);

            int ticketID = reaStep.getBunID();
            TicketVOSingle ticket = this.readDAO.getTicket(ticketID);
            TicketPreconditionChecks.throwIfTicketDoesNotExists(ticket, ticketID);

            // Inside the ticket lock, the change collector is started before any write so it
            // records the prior state. Then the step time, the ticket's summed time and
            // last-changed time are written, the cached ticket and step are cleared, and the
            // collected changes go to the index updater.
            try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket))
            {
                // collect existing data for index update and events
                TicketChangeCollector changeCollector = TicketChangeCollector.start(this.readDAO, ticket, false);

                // 1. change the time
                this.writeDAO.updateReaStepProcessingTime(stepID, processingTime);

                // 2. update ticket sum time
                this.writeDAO.updateTicketSumTime(ticketID);

                // 3. update ticket last changed
                this.writeDAO.updateLastChanged(
                        ticketID,
                        updateLastChanged ? processingTime.getStart() : System.currentTimeMillis());

                // 4. clear cache
                this.writeDAO.getCacheCleaner().clearTicket(ticketID);
                // Both the ticket and the step entry are cleared, since the step's time and the
                // ticket's sum changed.
                this.writeDAO.getCacheCleaner().clearReaStep(stepID);

                // update index
                this.indexUpdateAndEvents.handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
            }
        }

        /**
         * A null ID throws, but an ID with no user account returns without changes.
         */
        @Override
        public void removeReferencesToUserAccountFromAllTicketsAndReaSteps(GUID accountID)
        {
            if (accountID == null)
            {
                throw new IllegalArgumentException("accountID must not be null");
            }
            UserAccount account = UserManager.getInstance().getUserAccount(accountID);
            if (account == null)
            {
                return;
            }
            int userID = HDUsersAndGroups.getUserID(account);
            // The affected ticket IDs are listed before any reference is removed. The step
            // references are then removed for all tickets in one call before the per-ticket loop.
            List<Integer> idsOfTicketsWithReferences = this.readDAO.listTicketsWithReferencesToUser(userID);

            this.writeDAO.removeReferencesToUserFromAllReaStepsAndClearCache(userID);

            for (int ticketID : idsOfTicketsWithReferences)
            {
                // Each listed ticket is reread; a ticket found here is changed under its lock with
                // a change collector, so the index and events see the before and after state.
                TicketVOSingle ticket = this.readDAO.getTicket(ticketID);
                if (ticket != null)
                {
                    try (ServerLock lock = TicketManipulatorSync.getTicketLock(ticket))
                    {
                        // collect existing data for index update and events
                        TicketChangeCollector changeCollector = TicketChangeCollector.start(this.readDAO, ticket, false);

                        this.writeDAO.removeReferencesToUserFromTicketAndClearCache(ticketID, userID);

                        // update index
                        this.indexUpdateAndEvents
                                .handleTicketChangeCollectorResult(changeCollector.collectChanges(), true);
                    }
                }
                else
                {
                    // ticket not readable here, hand it over to the old API
                    this.writeDAO.removeReferencesToUserFromTicketAndClearCache(ticketID, userID);
                    OldApiAdapter.updateTicketInMCOrOOC(ticketID, null, null);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void closeAutoFinishableTickets(long currentTimeMillis)
        {
            this.manipulatorImpl.closeAutoFinishableTickets(currentTimeMillis);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void applyActionAnlageLoeschen(int ticketID, ReaStepTextVO stepText, String stepDescription)
        {
            this.manipulatorImpl.applyActionAnlageLoeschen(ticketID, stepText, stepDescription);
        }

    }

    // reader that checks the current user's ticket permissions before delegating
    private static class TicketReaderWrapper implements TicketReader
    {

        /**
         * Every ticket read goes through the permission checker of the current user before
         * delegating. getSenderInformationForTicket, the search methods, the engine getters and
         * getIndexCount pass straight through.
         */
        private final TicketReaderImpl reader;

        private final TicketPermissionChecker permissionChecker;

        public TicketReaderWrapper(TicketReaderImpl reader, TicketPermissionChecker permissionChecker)
        {
            this.reader = reader;
            this.permissionChecker = permissionChecker;
        }

        @Override
        public List<Integer> searchTicketsForUser(TicketSearchFilterOptions options)
        {
            // Forwards null TextSearchParameters to the two-argument overload.
            return searchTicketsForUser(options, null);
        }

        @Override
        public List<Integer> searchTicketsForUser(TicketSearchFilterOptions options, TextSearchParameters params)
        {
            return this.reader.searchTicketsForUser(options, params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<ReaStepVO> getReaStepsForTicket(int ticketID, BundleStepsFilter stepsFilter)
        {
            // check permission
            TicketPermissionContext info = this.permissionChecker.getTicketPermissionInfo(ticketID);
            // Only a non-null context without any access throws. A null context is passed on to
            // the reader as it is.
            if (info != null && !info.hasAnyAccessToTicket())
            {
                throwAccessForbidden(ticketID);
            }

            return this.reader.getReaStepsForTicket(ticketID, info, stepsFilter);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<TicketEmailSenderInformation> getSenderInformationForTicket(int ticketID) throws ServerDataException
        {
            // no security check
            return this.reader.getSenderInformationForTicket(ticketID);
        }

        @Override
        public IndexSearchEngine<Integer> getSearchEngine()
        {
            return this.reader.getSearchEngine();
        }

        @Override
        public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
        {
            return this.reader.getSlaveInfoEngine();
        }

        @Override
        public TicketVO getTicket(int ticketID)
        {
            // Same rule as getReaStepsForTicket: access is denied only when a context exists and
            // grants no access to the ticket.
            TicketPermissionContext ticketPermissionInfo = this.permissionChecker.getTicketPermissionInfo(ticketID);
            if (ticketPermissionInfo != null && !ticketPermissionInfo.hasAnyAccessToTicket())
            {
                throwAccessForbidden(ticketID);
            }
            return this.reader.getTicket(ticketID, ticketPermissionInfo);
        }

        @Override
        public ReaStepVO getReaStep(int reaStepID)
        {
            // On denial, the step is read only to get its original bundle ID for the error
            // message. throwAccessForbidden always throws, so the second read below runs only when
            // access is allowed.
            if (!this.permissionChecker.checkCurrentUserCanReadReaStep(reaStepID))
            {
                // 1. get ticket id
                int ticketID = this.reader.getReaStep(reaStepID).getOrgBunID();
                // 2. throw forbidden:
                throwAccessForbidden(ticketID);
            }
            return this.reader.getReaStep(reaStepID);
        }

        @Override
        public ReaStepTextVO getReaStepText(int reaStepID)
        {
            // Same denial path as getReaStep: the step's original bundle ID names the ticket in
            // the message.
            if (!this.permissionChecker.checkCurrentUserCanReadReaStep(reaStepID))
            {
                // 1. get ticket id
                int ticketID = this.reader.getReaStep(reaStepID).getOrgBunID();
                // 2. throw forbidden:
                throwAccessForbidden(ticketID);
            }
            return this.reader.getReaStepText(reaStepID);
        }

        @Nonnull
        @Override
        public List<TicketVO> getTickets(Collection<Integer> ticketIDs)
        {
            // A null collection throws, but an empty one returns an empty list.
            if (ticketIDs == null)
            {
                throw new IllegalArgumentException("ticketIDs must not be null");
            }

            // Denied tickets are skipped instead of throwing, so callers get a shorter list.
            List<TicketVO> result = new ArrayList<>(ticketIDs.size());
            ticketIDs.forEach(ticketID -> {
                TicketPermissionContext ticketPermissionInfo = this.permissionChecker
                        .getTicketPermissionInfo(ticketID);
                // Unlike getTicket, a null context counts as no access here. For example, IDs [5,
                // 7, 9] with no access to 7 return the tickets for 5 and 9 in that order, and one
                // warning is logged for 7.
                if (ticketPermissionInfo != null && ticketPermissionInfo.hasAnyAccessToTicket())
                {
                    result.add(this.reader.getTicket(ticketID, ticketPermissionInfo));
                }
                else
                {
                    // The warning names the current user's display name, or "null" when no user
                    // account is current.
                    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
                    HDLogger.warn(String.format(
                            "[PermissionCheck] No access to requested ticket: %d for user %s",
                            ticketID,
                            account == null ? "null" : account.getDisplayName()));

                }
            });

            return result;
        }

        /**
         * Always throws an AccessDeniedException with error code forbidden. Its localized message
         * names the current user, or "NULL" when none, and the ticket ID.
         */
        private void throwAccessForbidden(int ticketID) throws AccessDeniedException
        {
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            String name = currentUserAccount == null ? "NULL" : currentUserAccount.getDisplayName();
            throw new AccessDeniedException(
                    Tickets.MSG.getMsg("error.noTicketAccess", name, ticketID),
                    BaseErrorCode.forbidden);
        }

        @Override
        public int getIndexCount()
        {
            return this.reader.getIndexCount();
        }

        @Override
        public List<TicketVOSingle> getTicketsInBundle(int bundleID, boolean includeMasterTicket)
        {
            // Check ID for permission first
            if (!this.permissionChecker.checkCurrentUserCanReadTicket(bundleID))
            {
                throwAccessForbidden(bundleID);
            }
            return this.reader.getTicketsInBundle(bundleID, includeMasterTicket);
        }

        @Override
        public ReaStepEmailUsersVO getReaStepEmailUsers(int stepID)
        {
            // Same denial path as getReaStep, using the step's original bundle ID for the message.
            if (!this.permissionChecker.checkCurrentUserCanReadReaStep(stepID))
            {
                // 1. get ticket id
                int ticketID = this.reader.getReaStep(stepID).getOrgBunID();
                // 2. throw forbidden:
                throwAccessForbidden(ticketID);
            }
            return this.reader.getReaStepEmailUsers(stepID);
        }

    }
}
