package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import srv.mail.Mail;

/**
 * Zentrale Klasse zum ermitteln ob fuer einen Vorgang etwas getriggert werden
 * muss
 *
 *
 */
public class Trigger {

    /**
     * Full script text, kept so that checkData can evaluate it again in a fresh scope on every
     * call.
     */
    String
                           scriptContent;

    // Merker ob das Script fehlerfrei geladen wurde
    boolean
                           valid              = false;

    // Exception falls gerade beim laden/compilieren des Scripts ein Fehler
    // passiert ist
    Object
                           problem            = null;

    // Fuer funktionsaufrufe
    Object[]
                           keineDaten         = new Object[0];

    /**
     * Standardkontruktor
     *
     * @param javaScriptFilename Filename des Scripts
     * @param type Triggertype verwendet nur wegen Status
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "input file is user defined")
    public Trigger(String javaScriptFilename, int type) {

        Context cx = null;

        try {

            // The constructor never throws; every failure ends up in problem, and valid stays
            // false unless a branch sets it.
            File file = new File(javaScriptFilename);
            if (file.exists()) {

                FileInputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                int
                    ch;
                StringBuffer
                             strBuf = new StringBuffer();

                // The file is read one char at a time as UTF-8; the streams are closed only on
                // this path, so an exception while reading leaves them open.
                while ((ch = isr.read()) != -1) {
                    strBuf.append((char)ch);
                }
                try {
                    isr.close();
                } catch (Throwable e) {
                }
                try {
                    is.close();
                } catch (Throwable e) {
                }

                scriptContent = strBuf.toString();

                // Context.enter is paired with Context.exit in the finally block, which runs only
                // when cx was set, so a missing file or a read error does not exit a context it
                // never entered.
                cx = Context.enter();

                Scriptable scope = cx.initStandardObjects();
                // Running the script once here only checks that it compiles and defines the
                // expected functions; this scope is dropped afterwards.
                cx.evaluateString(scope, scriptContent, "<cmd>", 1, null);

                // A script counts as usable only if it defines a function named checkData.
                Object fObj = scope.get("checkData", scope);
                if (fObj instanceof Function) { // ist etwas wirklich in dem
                                                // file?

                    if (type == TriggerHandler.STATUS_CHANGE_TRIGGER) {

                        Function f;
                        String report;

                        // Status triggers must also define getStatus, whose result is passed on to
                        // StatusAndItilChangeTrigger.
                        fObj = scope.get("getStatus", scope);
                        if (fObj instanceof Function) {

                            f = (Function)fObj;
                            Object result = f.call(cx, scope, scope,
                                                   keineDaten);
                            report = Context.toString(result);

                            // valid takes the result of the status check, so the invalid status
                            // branch below is reached when the returned status is not recognised.
                            valid = StatusAndItilChangeTrigger.readStatusWhenStatusTriggerMustRun(report);

                            if (!valid) {
                                problem = "invalid status value";
                            }

                        } else {
                            problem = "function getStatus is not implemented!";
                            valid = false;
                        }

                    } else {
                        valid = true;
                    }

                } else {
                    problem = "function checkData is not implemented!";
                    valid = false;
                }

            } else {
                problem = "file not found!"; //$NON-NLS-1$
            }

        } catch (Throwable er) {
            // Any Throwable, including script syntax errors, is stored as the problem and logged
            // instead of being passed to the caller.
            problem = er;
            HDLogger.error(er);
        } finally {
            if (cx != null) {
                Context.exit();
            }
        }

    }

    /**
     * Abfrage ob der Scriptinhalt fehlerfrei ist
     * 
     * @return true - Script ist ok
     */
    protected boolean isValid() {
        return valid;
    }

    /**
     * Abfragen des gefangenen Problems beim laden -> nur wenn isValid eine
     * false lieferte
     * 
     * @return Object - das Problem das aufgetaucht ist
     */
    protected Object getProblem() {
        return problem;
    }

    /**
     * Hauptfunktion diese arbeitet das Script in der Vorgangs-Tabelle ab.
     * Achtung: Diese Funktion darf niemals mehrfach parallel aufgerufen werden!
     * 
     * @param table Hashmap mit allen Werten der aktuellen Zeile
     * @param checkMail Pruefen ob mails las Triggerreaktion gesendet werden
     *            sollen
     * @return Exception falls es Probleme gab sonst null
     */
    public synchronized Exception checkData(Map<String, String> table, boolean checkMail) {

        // Returns the caught exception instead of throwing it; null means the script ran and any
        // mail step finished.
        Exception ex = null;

        Context cx = Context.enter();
        try {

            final Hashtable<String, String>
                                           jsTable;

            // A Hashtable is handed to the script as it is, so the script writes straight into the
            // caller's map.
            if (table instanceof Hashtable) {
                jsTable = (Hashtable<String, String>)table;
            } else {
                // Other maps are copied into a Hashtable, which rejects null values, so null
                // entries are removed from the caller's map first.
                dropAllNullValues(table);
                jsTable = new Hashtable<>(table);
            }

            Scriptable scope = cx.initStandardObjects();

            // The script is evaluated again in a new scope on each call, so state left by one run
            // does not carry into the next.
            cx.evaluateString(scope, scriptContent, "<cmd>", 1, null);
            Object fObj = scope.get("checkData", scope);

            Object[] functionArgs = new Object[2];
            functionArgs[0] = jsTable;
            functionArgs[1] = LogManager.getLogStream();

            // The cast assumes checkData exists, which the constructor checked before setting
            // valid; the args are the row table and the log stream.
            Function f = (Function)fObj;
            f.call(cx, scope, scope, functionArgs);

            // Mail is sent from the values as the script left them.
            checkExecutable(jsTable, checkMail);

            // Copies the script's changes back into a map that is not a Hashtable; keys dropped as
            // null are not restored.
            if (!(table instanceof Hashtable)) {
                table.clear();
                table.putAll(jsTable);
            }

        } catch (Exception er) {
            ex = er;
            HDLogger.error(er);
        } finally {
            Context.exit();
        }

        return ex;
    }

    /**
     * filter the issue to not write into the script the keys with null values
     *
     * @param table the table to be checked
     */
    private void dropAllNullValues(Map<String, String> table) {
        // Keys are collected first and removed afterwards so the map is not changed while forEach
        // runs over it.
        List<String> toDrop = new ArrayList<>();

        table.forEach((key, val) -> {
            if (val == null) {
                toDrop.add(key);
            }
        });

        toDrop.forEach(key -> {
            HDLogger.debug(String.format("Drop key %s from table for trigger because value is null", key));
            table.remove(key);
        });
    }

    /**
     * Pruefen, ob die Daten richtig sind, so dass eine Aktion ausgefuehrt
     * werden kann
     */
    private void checkExecutable(Map<String, String> table, boolean checkMail) {
        // template gesetzt -> die mail wird gesendet
        String dummy = table.get("templatename");
        // Mail goes out only if mail checking was asked for and the script set a non-empty
        // templatename; a copy of the table is sent.
        if (checkMail && dummy != null && dummy.length() > 0) {
            Mail.send(new Hashtable<>(table),
                                   666, null);
        }
    }

}
