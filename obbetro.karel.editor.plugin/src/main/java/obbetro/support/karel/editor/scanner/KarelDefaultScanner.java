/*
 * Colors the non-comment text of Karel source, turning keywords, quoted strings and environment
 * references into tokens whose attributes come from preferences. Four static word tables feed one
 * word rule, and each table is paired with its own token. The rule list is rebuilt from scratch in
 * initialize. The constructor calls initialize once, and KarelConfiguration.updatePreferences
 * calls it again on every preference change, so the rules always carry the attributes current at
 * the last call.
 */
package obbetro.support.karel.editor.scanner;

import obbetro.support.common.editor.AttributeManager;
import obbetro.support.common.editor.ObbetroDefaultScanner;
import obbetro.support.karel.preferences.PreferenceConst;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class KarelDefaultScanner extends ObbetroDefaultScanner implements
	PreferenceConst{
	/**
	 * These tables are shared by all instances and are only read. A word found in two tables, such
	 * as ARRAY_LEN or BYNAME (both in the reserved and the built-in lists), gets whichever token
	 * ObbetroWordRule keeps for it.
	 */
	private static final String[] KAREL_RESERVED_WORD;
	private static final String[] KAREL_CONST_ID;
	private static final String[] KAREL_CONST_IO_FILE_ID;
	private static final String[] KAREL_BUILT_IN;

	static{
		// Words colored with the reserved color and style.
		KAREL_RESERVED_WORD = new String[] { "ABORT",
			"ABOUT",
			"AFTER",
			"ALONG", "ALSO",
			"AND", "ARRAY", "ARRAY_LEN","AT", "ATTACH",
			"AWAY", "AXIS",
			"BEFORE", "BEGIN", "BOOLEAN", "BY", "BYNAME", "BYTE",
			"CAM_SETUP",
			"CANCEL", "CASE", "CLOSE",
			"CMOS", "COMMAND", "COMMON_ASSOC", "CONDITION", "CONFIG", "CONNECT",
			"CONST", "CONTINUE", "COORDINATED", "CR",
			"DELAY", "DISABLE", "DISCONNECT", "DIV", "DO", "DOWNTO", "DRAM",

			"ELSE", "ENABLE", "END", "ENDCONDITION", "ENDFOR",
			"ENDIF", "ENDMOVE", "ENDSELECT", "ENDSTRUCTURE",
			"ENDUSING", "ENDWHILE", "ERROR", "EVAL", "EVENT", "END",

			"FILE", "FOR", "FROM", "GO", "GOTO", "GROUP",
			"GROUP_ASSOC", "HAND", "HOLD",
			"IF", "IN", "INDEPENDENT", "INTEGER",
			"JOINTPOS", "JOINTPOS1",
			"JOINTPOS2", "JOINTPOS3", "JOINTPOS4", "JOINTPOS5",
			"JOINTPOS6", "JOINTPOS7", "JOINTPOS8", "JOINTPOS9",
			"MOD", "MODEL", "MOVE",
			"NEAR", "NOABORT", "NODE", "NODEDATA",
			"NOMESSAGE", "NOPAUSE", "NOT", "NOWAIT",
			"OF", "OPEN", "OR",
			"PATH", "PATHHEADER", "PAUSE", "POSITION", "POWERUP",
			"PROGRAM", "PULSE", "PURGE",
			"READ", "REAL", "RELATIVE", "RELAX", "RELEASE", "REPEAT",
			"RESTORE", "RESUME", "RETURN", "ROUTINE",
			"SELECT", "SEMAPHORE", "SHORT", "SIGNAL", "STOP",
			"STRING", "STRUCTURE",
			"THEN", "TIME", "TIMER", "TO", "TPENABLE", "TYPE"
					,
			"UNHOLD", "UNPAUSE", "UNTIL", "USING",
			"VAR", "VECTOR", "VIA", "VIS_PROCESS",
			"WAIT", "WHEN", "WHILE", "WITH", "WRITE",
			"XYZWPR", "XYZWPREXT"
		};

		// Words colored with the const id color and style, for example TRUE, FALSE and MAXINT.
		KAREL_CONST_ID = new String[] { "TRUE", "FALSE", "ON", "OFF", "MAXINT",
			"MININT",
			"RSWORLD","AESWORLD",
			"WRISTJOINT", "JOINT", "LINEAR", "STRAIGHT",

			"CIRCULAR", "FINE", "COARSE", "NOSETTLE",
			"NODECEL", "VARDECEL"
		};

		// Words colored with the const iofile color and style, for example DIN or TPDISPLAY.
		KAREL_CONST_IO_FILE_ID = new String[] { "DIN", "DOUT", "GIN", "GOUT",
			"AIN", "AOUT", "TPIN", "TPOUT",
			"RDI", "RDO", "OPIN", "OPOUT", "WDI", "WDOUT",
			"UIN", "UOUT", "LDI", "LDO", "FLG", "MRK", "LAI", "LAO",
			"TPDISPLAY", "TPERROR", "TPPROMPT", "TPFUNC", "TPSTATUS",
			"INPUT", "OUTPUT", "CRTERROR", "CRTFUNC",
			"CRTSTATUS", "CRTPROMPT", "VIS_MONITOR" };

		// Names colored with the built-in color and style.
		KAREL_BUILT_IN = new String[] { "CALL_PROG",
			"CALL_PROGLIN",
			"CURR_PROG",
			"FILE_LIST", "PROG_LIST",
			"VAR_INFO", "VAR_LIST",
			"DAQ", "DAQ_CHECKP", "DAQ_REGPIPE",
			"DAQ_START", "DAQ_STOP",
			"DAQ_UNREG", "DAQ_WRITE", "ERR_DATA",
			"POST_ERR", "CHECK_NAME", "COPY_FILE", "DELETE_FILE",
			"DISMOUNT_DEV", "FORMAT_DEV", "MOUNT_DEV", "MOVE_FILE",
			"PRINT_FILE", "PURGE_DEV", "RENAME_FILE",
			"BYTES_AHEAD", "BYTES_LEFT",
			"CLR_IO_STAT", "GET_FILE_POS",
			"GET_PORT_ATR", "IO_STATUS", "MSG_CONNECT",
			"MSG_DISCO", "MSG_PING", "PIPE_CONFIG", "SET_FILE_ATR",
			"SET_FILE_POS", "SET_PORT_ATR", "VOL_SPACE",
			"CLR_PORT_SIM", "GET_PORT_ASG", "GET_PORT_CMT", "GET_PORT_MOD",
			"GET_PORT_SIM", "GET_PORT_VAL", "IO_MOD_TYPE", "SET_PORT_ASG",
			"SET_PORT_CMT", "SET_PORT_MOD", "SET_PORT_SIM", "SET_PORT_VAL",
			"KCL", "KCL_NO_WAIT", "KCL_STATUS",
			"CLEAR", "LOAD", "LOAD_STATUS", "PROG_BACKUP",
			"PROG_CLEAR", "PROG_RESTORE", "SAVE", "SAVE_DRAM",
			"MIRROR", "CNCL_STP_MTN", "MOTION_CTL", "RESET",
			"ABORT_TASK", "CLEAR_SEMA", "CONT_TASK", "GET_TSK_INFO",
			"LOCK_GROUP", "PAUSE_TASK", "PEND_SEMA", "POST_SEMA",
			"RUN_TASK", "SEMA_COUNT", "SET_TSK_ATTR", "SET_TSK_NAME",
			"UNLOCK_GROUP", "ADD_BYNAMEPC", "ADD_INTPC", "ADD_REALPC",
			"ADD_STRINGPC", "SEND_DATAPC", "SEND_EVENTPC", "CHECK_EPOS",
			"CNV_JPOS_REL", "CNV_REL_JPOS", "CURPOS", "CURJPOS",
			"FRAME", "IN_RANGE", "J_IN_RANGE", "JOINT2POS",
			"POS", "POS2JOINT", "SET_PERCH", "UNPOS",
			"SET_PREG_CMT", "SET_REG_CMT", "APPEND_QUEUE",
			"COPY_QUEUE", "DELETE_QUEUE", "GET_QUEUE", "INIT_QUEUE",
			"INSERT_QUEUE", "MODIFY_QUEUE", "CLR_POS_REG", "GET_JPOS_REG",
			"GET_POS_REG", "GET_PREG_CMT", "GET_REG", "GET_REG_CMT",
			"POS_REG_TYPE", "SET_EPOS_REG", "SET_INT_REG", "SET_JPOS_REG",
			"SET_POS_REG","SET_REAL_REG", "CNV_CONF_STR", "CNV_INT_STR",
			"CNV_REAL_STR", "CNV_STR_CONF", "CNV_STR_INT",
			"CNV_STR_REAL", "ABS", "ACOS", "ARRAY_LEN",
			"ASIN", "ATAN2", "BYNAME", "CHR",
			"COS", "EXP", "GET_VAR", "INDEX",
			"INV", "LN", "ORD", "ROUND",
			"SET_VAR", "SIN", "SQRT", "STR_LEN",
			"SUB_STR", "TAN", "TRUNC", "UNINIT",
			"CNV_STR_TIME", "CNV_TIME_STR", "GET_TIME",
			"GET_USEC_SUB", "GET_USEC_TIM", "SET_TIME", 
			"AVL_POS_NUM", "CLOSE_TPE", "COPY_TPE", "CREATE_TPE",
			"DEL_INST_TPE", "GET_ATTR_PRG", "GET_JPOS_TPE", "GET_POS_FRM",
			"GET_POS_TPE", "GET_POS_TYP", "GET_TPE_CMT", "GET_TPE_PRM",
			"OPEN_TPE", "SELECT_TPE", "SET_ATTR_PRG", "SET_EPOS_TPE",
			"SET_JPOS_TPE", "SET_POS_TPE", "SET_TPE_CMT", "SET_TRNS_TPE",
			"TRANSLATE",
			"ACT_SCREEN", "ADD_DICT", "ATT_WINDOW_D", "ATT_WINDOW_S",
			"CHECK_DICT", "CNC_DYN_DISB", "CNC_DYN_DISE", "CNC_DYN_DISI",
			"CNC_DYN_DISP", "CNC_DYN_DISR", "CNC_DYN_DISS",
			"DEF_SCREEN", "DEF_WINDOW", "DET_WINDOW",
			"DISCTRL_ALPH", "DISCTRL_FORM", "DISCTRL_LIST",
			"DISCTRL_PLMN", "DISCTRL_SBMN", "DISCTRL_TBL",
			"FORCE_SPMENU", "INI_DYN_DISB", "INI_DYN_DISE", "INI_DYN_DISI",
			"INI_DYN_DISP", "INI_DYN_DISR", "INI_DYN_DISS",
			"POP_KEY_RD", "PUSH_KEY_RD", "READ_DICT",
			"READ_DICT_V", "READ_KB",
			"REMOVE_DICT", "SET_CURSOR", "SET_LANG", "WRITE_DICT",
			"WRITE_DICT_V",
			"PPROACH", "ORIENT"
		};
	}

	/**
	 * initialize reads the inherited attrManager, so it can only run after the superclass
	 * constructor has finished.
	 */
	public KarelDefaultScanner(AttributeManager attrManager){
		super(attrManager);
		this.initialize();
	}

	/**
	 * Each call builds fresh tokens and a fresh word rule instead of updating the old ones. The
	 * rules from the previous call are dropped when setRules replaces them.
	 */
	public void initialize(){
		// Default and string tokens take only a color key, while the other tokens take both a
		// color and a style key.
		IToken defaultToken = new Token(
			attrManager.getAttribute(KAREL_DEFAULT_COLOR));
		IToken reservedToken = new Token(attrManager.getAttribute(
			KAREL_RESERVED_COLOR, KAREL_RESERVED_STYLE));
		IToken strToken = new Token(
			attrManager.getAttribute(KAREL_STRING_COLOR));
		IToken envToken = new Token(
			attrManager.getAttribute(KAREL_ENV_COLOR));
		IToken constIdToken = new Token(attrManager.getAttribute(
			KAREL_CONST_ID_COLOR, KAREL_CONST_ID_STYLE));
		IToken constIoFileToken = new Token(attrManager.getAttribute(
			KAREL_CONST_IOFILE_COLOR, KAREL_CONST_IOFILE_STYLE));
		IToken builtInToken = new Token(attrManager.getAttribute(
			KAREL_BUILT_IN_COLOR, KAREL_BUILT_IN_STYLE));

		// Words that fit the rule but appear in no table get defaultToken. This uses the same
		// default color that KarelConfiguration sets as the scanner's return token.
		ObbetroWordRule wordRule = new ObbetroWordRule(defaultToken);
		// Each addWords call pairs one whole table with a single token.
		wordRule.addWords(KAREL_RESERVED_WORD, reservedToken);
		wordRule.addWords(KAREL_CONST_ID, constIdToken);
		wordRule.addWords(KAREL_CONST_IO_FILE_ID, constIoFileToken);
		wordRule.addWords(KAREL_BUILT_IN, builtInToken);

		// At each position the rules are tried in array order, and the first one that returns a
		// real token wins, so words are checked before quotes and environment references. The
		// string rule ends at the next unescaped quote on the same line, so 'it\'s' stays one
		// string.
		IRule[] rules = {
			wordRule,
			// single quoted string
			new SingleLineRule("\'", "\'", strToken, '\\'),
			// system & user env.
			new KarelEnvironmentRule(envToken)

		};
		// The replaced rules take effect on the next scan, which is why KarelTextEditor
		// invalidates the presentation after updatePreferences.
		this.setRules(rules);
	}
}
