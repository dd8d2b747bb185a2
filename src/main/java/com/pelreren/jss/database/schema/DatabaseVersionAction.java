/*
 * Selects, orders and runs schema change actions during a database upgrade. execute scans the
 * classes annotated with VersionChange in the package from
 * VerifyDatabaseSchema.getChangeActionPackage() and keeps those whose annotation order matches the
 * requested phase and whose version or frequency rules say they are due. It instantiates each one,
 * sorts them by annotated priority (lowest first), and calls process on each after handing it the
 * existing-table map. Subclasses implement process and query that map through tableExists and
 * columnExists, so setExistingSchema must come first. Successful actions are added to the
 * updater's processed-actions list, and a failing action flagged haltStartup stops the run.
 */
package com.pelreren.jss.database.schema;

import com.pelreren.VersionUtils;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

public abstract class DatabaseVersionAction implements Comparable<DatabaseVersionAction> {

        private static final Logger jamfLog = org.apache.log4j.Logger.getLogger(DatabaseVersionAction.class);

        /**
         * Defaults to the largest int so an action whose priority was never set sorts after all
         * others; execute overwrites it from the annotation.
         */
        private int priority = Integer.MAX_VALUE;
        private Map<String, Table> existingSchema;

        /**
         * Returning false marks the action failed, which either halts the whole run or is only
         * logged, depending on the annotation's haltStartup flag.
         */
        public abstract boolean process();

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(DatabaseVersionAction o) {
            // Orders ascending by priority, so after sorting priority 1 runs before priority 5;
            // equal priorities compare as 0 and keep their list order because Collections.sort is
            // stable.
            return this.getPriority() > o.getPriority() ? 1 :
                    getPriority() < o.getPriority() ? -1 : 0;
        }

        /**
         * Returns true unless a halting action fails; non-halting failures are only logged, so
         * true does not mean every action succeeded.
         */
        public static boolean execute(VersionActionOrder orderInChangeActionExecution, String dbSchemaVersion, VerifyDatabaseSchema schemaUpdate, Map<String, Table> existingTablesHM) {
            boolean success = true;

            Reflections changeActionPackage = VerifyDatabaseSchema.getChangeActionPackage();
            Set<Class<?>> versionChangeActions = changeActionPackage.getTypesAnnotatedWith(VersionChange.class);
            LinkedList<DatabaseVersionAction> objectList = new LinkedList<DatabaseVersionAction>();
            // Records haltStartup for every annotated class, including ones filtered out below,
            // keyed by canonical name so the run loop can look it up by the instance's class.
            Map<String, Boolean> haltStartupMap = new HashMap<>();
            //Should run every upgrade indicator tells us whether we should keep running this action past the original version it was written in
            //if it is listed in the database metadata
            for (Class<?> actionClass : versionChangeActions) {
                VersionChange vc = actionClass.getAnnotation(VersionChange.class);
                haltStartupMap.put(actionClass.getCanonicalName(), vc.haltStartup());
                if (vc.order() == orderInChangeActionExecution) {
                    // An action is due when its version window matches and it has no recorded run,
                    // or when it is marked RUN_EVERY_UPGRADE and the VersionUtils greater-than
                    // check of the schema version against the code version passes.
                    if (shouldRunBasedOnVersionAndSchemaMetadata(dbSchemaVersion, vc, schemaUpdate, actionClass) ||
                            shouldRunContinuingAction(vc, dbSchemaVersion)) {
                        try {
                            // newInstance needs an accessible no-argument constructor; an
                            // instantiation or access failure is logged and the action is skipped
                            // rather than counted as a failure.
                            DatabaseVersionAction actionToProcess = (DatabaseVersionAction) actionClass.newInstance();
                            actionToProcess.setPriority(vc.priority());
                            objectList.add(actionToProcess);
                        } catch (InstantiationException e) {
                            jamfLog.error("Could not instantiate class: " + actionClass.getCanonicalName(), e);
                        } catch (IllegalAccessException e) {
                            jamfLog.error(e, e);
                        }
                    }
                }
            }
            Collections.sort(objectList);
            for (DatabaseVersionAction databaseVersionAction : objectList) {
                // Set before process because columnExists and tableExists read this map; every
                // action receives the same map reference.
                databaseVersionAction.setExistingSchema(existingTablesHM);
                String canonicalName = databaseVersionAction.getClass().getCanonicalName();
                if (!databaseVersionAction.process()) {
                    // A class with no entry counts as non-halting; a halting failure logs a fatal
                    // error and breaks out, so the remaining sorted actions never run.
                    if (haltStartupMap.containsKey(canonicalName) && haltStartupMap.get(canonicalName))
                    {
                        InitializeServerThread.logFatalError("An action failed to run during the schema upgrade. A " +
                                "successful run of this action is critical to the integrity of the system. Action:" +
                                canonicalName);
                        success = false;
                        break;
                    }
                    jamfLog.error("Error running action: " + canonicalName); //NOSONAR
                } else {
                    jamfLog.info("Processed action: " + canonicalName); //NOSONAR
                    // Only successful actions are recorded as processed in this run.
                    schemaUpdate.getProcessedActionsThisRun().add(canonicalName);
                }

            }
            return success;
        }

        /**
         * True when versionIsCorrect holds and the action is not listed as processed by the last
         * schema update, or when runActionBasedOnPreviousRun allows it.
         */
        protected static boolean shouldRunBasedOnVersionAndSchemaMetadata(String dbSchemaVersion, VersionChange vc, VerifyDatabaseSchema schemaUpdate, Class<?> clazz) {
            return (versionIsCorrect(dbSchemaVersion, vc.version())
                    && !actionHasRun(schemaUpdate, clazz.getCanonicalName()))
                    || runActionBasedOnPreviousRun(schemaUpdate, clazz, vc);
        }

        protected static boolean shouldRunContinuingAction(VersionChange vc, String dbSchemaVersion) {
            return vc.frequency() == VersionActionFrequency.RUN_EVERY_UPGRADE
                    && VersionUtils.isJAMFVersionGreaterThan(dbSchemaVersion,
                    Versions.getJssVersion());
        }

        /**
         * Both VersionUtils checks must be true: isJAMFVersionGreaterThanOrEqual(schema version,
         * action version) and isJAMFVersionLessThan(code version, action version).
         */
        protected static boolean versionIsCorrect(String dbSchemaVersion, String changeActionVersion) {
            boolean runActionVersionMatched = VersionUtils.isJAMFVersionGreaterThanOrEqual(
                    dbSchemaVersion,
                    changeActionVersion);


            boolean lessThanOrEqualToCodeVersion = VersionUtils.isJAMFVersionLessThan(Versions.getJssVersion(), changeActionVersion);

            return runActionVersionMatched && lessThanOrEqualToCodeVersion;
        }

        /**
         * Allows an action with no record in the last schema update when VersionUtils reports the
         * code version less than or equal to the action's version, whatever the database version
         * is.
         */
        protected static boolean runActionBasedOnPreviousRun(VerifyDatabaseSchema schemaUpdate, Class<?> actionClass, VersionChange vc) {
            return !actionHasRun(schemaUpdate, actionClass.getCanonicalName())
                            && (
                            VersionUtils.isJAMFVersionLessThan(Versions.getJssVersion(), vc.version()) ||
                                    VersionUtils.isVersionEqual(Versions.getJssVersion(), vc.version())
                    );
        }

        protected static boolean actionHasRun(VerifyDatabaseSchema schemaUpdate, String className) {
            // Consults only the actions recorded by the previous schema update, not those
            // processed in the current run.
            return schemaUpdate.getLastSchemaUpdate().getProcessedActions().contains(className);
        }

        public void setExistingSchema(Map<String, Table> existingTablesHM) {
            this.existingSchema = existingTablesHM;
        }

        /**
         * Returns false when the table is absent; both lookups are exact map-key matches, so names
         * must match the keys as stored.
         */
        protected boolean columnExists(String tableName, String columnName)
        {
            if(existingSchema.containsKey(tableName))
            {
                Table table = existingSchema.get(tableName);
                return table.getColumnsHM().containsKey(columnName);
            }
            return false;
        }

        protected boolean tableExists(String tableName)
        {
            return existingSchema.containsKey(tableName);
        }
    }
