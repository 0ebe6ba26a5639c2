/*
 * Collects the KCL command strings this plugin sends to the controller, along with enums and
 * parameter-name constants used around those requests. Each command string is already URL-encoded,
 * with %20 standing for a space, so it can go into an HTTP request as is. BreakpointRulerAction
 * implements this interface and passes these constants, together with a String[] of arguments, to
 * KarelHttpConnection.requestKclCommand.
 */
package obbetro.support.karel.debug.kcl;

@SuppressWarnings("javadoc")
public interface KclCommand {
    /**
     * Multi-word commands use %20 between words, while single-word ones such as chdir, run and
     * abort need no encoding.
     */
    public static final String KCL_SHOW_LNG = "show%20lang";
    public static final String KCL_SHOW_PRG = "show%20program";
    public static final String KCL_SHOW_PRGS = "show%20programs";
    public static final String KCL_LOAD_PRG = "load%20program";
    public static final String KCL_LOAD_TP = "load%20tp";
    public static final String KCL_CHDIR = "chdir";

    /**
     * In BreakpointRulerAction, KCL_SET_BRK is sent with {program name, line ID, actual line,
     * "PAUSE"}. KCL_CLEAR_BRK takes {program name, line ID}, or {program name, "all"} to clear
     * every breakpoint of that program. KCL_DISABLE_BRK takes {program name, line ID}.
     */
    public static final String KCL_SET_BRK = "set%20break%20program";
    public static final String KCL_CLEAR_BRK = "clear%20break%20program";
    public static final String KCL_DISABLE_BRK = "disable%20break%20program";
    public static final String KCL_ENABLE_BRK = "enable%20break%20program";

    /**
     * Global variable commands come in show-all, show-one and set forms.
     */
    public static final String KCL_SHOW_VARS = "show%20vars";
    public static final String KCL_SHOW_VAR = "show%20var";
    public static final String KCL_SET_VAR = "set%20var";

    /**
     * These mirror the global group and differ from it only by the extra %20local word.
     */
    public static final String KCL_SHOW_LOCAL_VARS = "show%20local%20vars";
    public static final String KCL_SHOW_LOCAL_VAR = "show%20local%20var";
    public static final String KCL_SET_LOCAL_VAR = "set%20local%20var";

    public static final String KCL_RUN = "run";
    public static final String KCL_SHOW_TASK = "show%20task";
    public static final String KCL_ABORT = "abort";
    public static final String KCL_DELETE_FILE = "delete%20file";
    public static final String KCL_STEP_ON = "step%20on";
    public static final String KCL_STEP_OFF = "step%20off";
    public static final String KCL_SHOW_HISTORY = "show%20history";
    public static final String KCL_PAUSE = "pause";
    /**
     * Unlike the other commands, this one carries its operand, a file path, inside the constant
     * itself.
     */
    public static final String KCL_TYPE_ERRACT = "type%20md:erract.ls";

    /**
     * These enums carry no values or behaviour, so any mapping from response text to these
     * constants is left to callers.
     */
    public static enum TaskStatus {
        ABORTED,
        PAUSED,
        RUNNING
    };

    public static enum ProgsData {
        NAME,
        TYPE,
        TASK,
        SIZE,
        COUNT,
        TYPES
    };

    public static enum ServerLang {
        JAPANESE,
        ENGLISH,
        CHINESE
    };

    /**
     * Each nested interface groups parameter-name strings of the kind KclResponse.getParameter
     * takes as its key. A lookup matches the string value, not the constant's name.
     */
    public static interface KclRespTask {
        public static final String TASK_NAME = "TaskName";
        public static final String TASK_NUMBER = "TaskNumber";
        public static final String TASK_STATUS = "TaskStatus";
        /**
         * This value differs from KclRespHistory.ROUTINE_NAME, so the two constants are not
         * interchangeable as lookup keys.
         */
        public static final String ROUTINE_NAME = "RouineName";
        public static final String CURRENT_LINE = "CurrentLine";
        public static final String PROGRAM_TYPE = "ProgramType";
        public static final String HOLD_CONDITIONS = "HoldConditions";
        public static final String PARENT_TASK = "ParentTask";
        public static final String NUM_CHILD_TASKS = "NumChildTasks";
        public static final String INVISIBLE_TASK = "InvisibleTask";
        public static final String SYSTEM_TASK = "SystemTask";
        public static final String PRIORITY = "Priority";
    }

    public static interface KclRespHistory {
        public static final String ROUTINE_DEPTH = "RoutineDepth";
        public static final String ROUTINE_NAME = "RoutineName";
        public static final String PAUSED_LINE = "PausedLine";
        public static final String PROGRAM_NAME = "ProgramName";
        public static final String PROGRAM_TYPE = "ProgramType";
    }

    public static interface KclRespActErr {
        public static final String ERR_NO = "ActErrNo";
        public static final String ERR_CODE = "ActErrCode";
        public static final String ERR_MESSAGE = "ActErrMessage";
        public static final String ERR_RESOURCE = "ActErrResource";
    }

    public static interface KclRespPrg {
        /**
         * Has the same string value as KclRespHistory.PROGRAM_NAME, so either constant finds the
         * same key.
         */
        public static final String PROGRAM_NAME = "ProgramName";
        public static final String COMMENT = "Comment";
        public static final String PROGRAM_SIZE = "ProgramSize";
        public static final String CREATED_TIME = "CreatedTime";
        public static final String LAST_MODIFIED = "LastModified";
        public static final String SOURCE_FILE = "SourceFile";
        public static final String ALLOCATED_SIZE = "AllocatedSize";
        public static final String PROTECTION = "Protection";
        public static final String STACK_SIZE = "StackSize";
        public static final String PRIORITY = "Priority";
        public static final String TIME_SLICE = "TimeSlice";
        public static final String BUSY_LAMP = "BusyLamp";
        public static final String IGNORE_ABORT = "IgnoreAbort";
        public static final String IGNORE_PAUSE = "IgnorePause";
        public static final String TASK = "Task";
        public static final String CHECKSUM = "Checksum";
    }
}
