/*
 * Sends KCL commands to a robot controller as HTTP GET requests and turns the text inside the
 * reply's <XMP> block into KclResponse objects. The base URL comes from the launch configuration's
 * IP and port attributes. The command and its %20-joined parameters are appended to it, and
 * checkType picks a response kind from the command alone. sendKclCommand fetches the reply and
 * splits it into lines, and analyzeKclResponse hands them to the parser for that kind. checkServer
 * should run before other requests, because it sets the charset that later replies are decoded
 * with.
 */
package obbetro.support.karel.debug.kcl;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.core.KarelSourceMessage;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.MessageConsoleStream;

//******************************************************************************
//
//                KarelHttpConnection.java
//
// Description:ロボットコントローラとのHTTP通信に関するクラスです.
//
//******************************************************************************
public class KarelHttpConnection implements KclCommand {

	/** KCLコマンドのresp抽出タイプ定義 **/
	private enum RespType {
		/**
		 * checkType chooses one of these from the command text, and analyzeKclResponse uses it to
		 * pick the parser; any command not listed in checkType gets STATUS_ONLY.
		 */
		STATUS_ONLY, 	// ステータスresp
		ONE_RESP,		// 単一応答resp
		PRG_INFO,		// プログラム詳細情報resp
		PRGS_INFO,		// プログラム情報resp
		TASK_INFO,		// タスク情報resp
		VAR_INFO,		// 変数情報resp
		VAR_RSLT,		// 変数設定結果resp
		HISTORY_INFO,			// HISTORY実行行情報resp
		TYPE_DATA		// ERRLOG読み出しresp
	}

	/** KCLCommandで使用するURLパス **/
	private static final String FIX_KCL = "/kcl/";
	/** 通信先URL **/
	private URL url;
	/** 通信先URL(接続文字つきで保存) **/
	private String kclUrl;
	/** コントローラの言語 **/
	private ServerLang lang;
	/** コントローラからの受信データエンコード指定 **/
	public String encoding = "utf-8";

	/**
	 * The base URL is fixed here and changes only through updateHttpConfig.
	 */
	public KarelHttpConnection(ILaunchConfiguration aConfig) throws CoreException {
		updateHttpConfig(aConfig);
	}

	public void setConsole(MessageConsoleStream aOutcons) {
	}

	/**
	 * Rebuilds the URL exactly as updateHttpConfig does and compares it with the stored one, so
	 * true means the configuration still points at the same controller. An empty port leaves out
	 * the colon.
	 */
	public boolean checkHttpConfig(ILaunchConfiguration aConfig) throws CoreException {
		String tcpLoop = aConfig.getAttribute(LaunchKarelMainTab.ATTR_CONNECT_IP, "localhost");
		String tcpPort = aConfig.getAttribute(LaunchKarelMainTab.ATTR_CONNECT_PORT, "");
		String tcpInfo = "http://" + tcpLoop + (!tcpPort.equals("") ? ":" + tcpPort : "") + FIX_KCL;
		return Objects.equals(tcpInfo, this.kclUrl);
	}

	public void updateHttpConfig(ILaunchConfiguration aConfig) throws CoreException {
		String tcpLoop = aConfig.getAttribute(LaunchKarelMainTab.ATTR_CONNECT_IP, "localhost");
		String tcpPort = aConfig.getAttribute(LaunchKarelMainTab.ATTR_CONNECT_PORT, "");
		if (!tcpPort.equals("")) {
			this.kclUrl = "http://" + tcpLoop + ":" + tcpPort + FIX_KCL;
		} else {
			this.kclUrl = "http://" + tcpLoop + FIX_KCL;
		}
	}

	public String getUrl() {
		return this.kclUrl.replace(FIX_KCL, "");
	}

	/**
	 * HTTP通信で送信するコマンドの作成・送信を行いコントローラからの
	 * resp(RTN,STATUS)抽出後結果クラスを返します.
	 */
	public KclResponse requestKclCommand(String cmd) {
		// cmd must already be URL-encoded (for example "show%20lang"), because checkType matches
		// the encoded form. Any failure is logged and turned into a null result instead of being
		// thrown.
		try {
			/** kclコマンド文字列を生成し,送信 **/
			this.url = new URL(this.kclUrl + cmd);
			/** kclコマンド結果クラスを返します **/
			return sendKclCommand(this.url, checkType(cmd));
		} catch (Exception ex) {
			/** エラーをログに出力します **/
			KarelPlugin.getDefault().logException(ex);
			return null;
		}
	}

	/**
	 * HTTP通信で送信するコマンドの作成・送信を行いコントローラからの
	 * resp(RTN,STATUS)抽出後結果クラスを返します.
	 */
	public KclResponse requestKclCommand(String cmd, String parm) throws Exception {
		/** kclコマンド文字列を生成し,送信 **/
		this.url = new URL(this.kclUrl + cmd + "%20" + parm.replace(" ", "%20"));
		// A parameter such as "$RMT_MASTER" with cmd "show%20var" produces
		// ".../kcl/show%20var%20$RMT_MASTER". Only spaces are encoded, and the response kind still
		// comes from cmd alone.
		return sendKclCommand(this.url, checkType(cmd));
	}

	/**
	 * HTTP通信で送信するコマンドの作成・送信を行いコントローラからの
	 * resp(RTN,STATUS)抽出後結果クラスを返します.
	 */
	public KclResponse requestKclCommand(String cmd, String[] prms) throws Exception {
		/** KCLコマンドパラメータの設定 **/
		String parm = "";
		// Each parameter is prefixed with "%20", so {"a", "b"} becomes "%20a%20b". An empty array
		// sends the bare command.
		for (int i = 0; i < prms.length; i++) {
			parm = parm + "%20" + prms[i].replace(" ", "%20");
		}
		/** kclコマンド文字列を生成し,送信 **/
		this.url = new URL(this.kclUrl + cmd + parm);
		return sendKclCommand(this.url, checkType(cmd));
	}

	/**
	 * 指定されたURLにHTTP通信で要求を送信しコントローラからの
	 * resp(RTN,STATUS)抽出後結果クラスを返します.
	 */
	private KclResponse sendKclCommand(URL url, RespType aRespType) {
		// Returns null on an IOException. The connection is always disconnected in the finally
		// block.
		HttpURLConnection http = null;
		char[] buffer = new char[1024];
		try {
			/** HTTP接続オブジェクト取得 **/
			http = (HttpURLConnection) url.openConnection();
			/** リクエストメソッドは「GET」に設定 **/
			http.setRequestMethod("GET");
			/** HTTP通信接続 **/
			http.connect();
			/** コントローラからの通信データを読み込み用BufferReaderにセット **/
			BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), this.encoding));
			/** 受信データ分離用StringBuilder **/
			StringBuilder sb = new StringBuilder();
			/**
			 * KCL分析用データ
			 */
			String resp = "";
			// Lines are skipped until one contains <XMP>. Text after the tag on that same line was
			// consumed by readLine and is not part of the reply.
			String line = "";
			List<String> resps = new ArrayList<String>();
			line = br.readLine();
			/** コントローラからの通信データを読み込みループ **/
			while (line != null) {
				/** KCLのresp部(<XMP>以降)のみ抽出 **/
				if (line.indexOf("<XMP>") != -1) {
					int len;
					// After the opening tag, the stream is read in 1024-char chunks and collected
					// until "</XMP>" appears. The reply is everything before it.
					while ((len = br.read(buffer, 0, buffer.length)) >= 0) {
						/** <XMP>～</XMP>ごと処理 **/
						sb.append(buffer, 0, len);
						if (sb.indexOf("</XMP>") != -1) {
							// Any text after the closing tag that arrived in the same chunk is
							// dropped. The outer readLine loop then drains the rest of the page.
							resp = sb.substring(0, sb.indexOf("</XMP"));
							/** 末尾の改行を削除 **/
							if (resp.endsWith("\r\n")) {
								resp = resp.substring(0, resp.length() - 2);
							}
							break;
						}
					}
				}
				// Keeps reading to the end of the stream even after the reply has been captured.
				line = br.readLine();
			}
			br.close();

			/** KCL返信の解析・編集 **/
			if (!resp.equals("")) {
				/** 行内の改行(\r\n)を退避し,\nで行ごとに分割 **/
				resp = resp.replace("\r\n", "%0D0A");
				// CRLF pairs were masked beforehand, so only a bare LF starts a new element. For
				// example, "a\r\nb\nc" becomes ["a\r\nb", "c"], and the CRLF is then restored
				// inside the first element. If no <XMP> block was found, an empty list reaches the
				// parser.
				resps = Arrays.asList(resp.split("\n"));
				for (int i = 0; i < resps.size(); i++) {
					/** 改行を元に戻して設定 **/
					resps.set(i, resps.get(i).replace("%0D0A", "\r\n"));
				}
			}
			return analyzeKclResponse(resps, aRespType);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
		return null;
	}

	/**
	 * KCL実行コマンドの種類判定
	 */
	private RespType checkType(String cmd) {
		// The cases are encoded command strings. A command passed with its arguments folded into
		// cmd will not match and falls to STATUS_ONLY.
		switch (cmd) {
		case KclCommand.KCL_SHOW_HISTORY:
			return RespType.HISTORY_INFO;
		case KclCommand.KCL_SHOW_PRG:
			return RespType.PRG_INFO;
		case KclCommand.KCL_SHOW_PRGS:
			return RespType.PRGS_INFO;
		case KclCommand.KCL_SHOW_VAR:
		case KclCommand.KCL_SHOW_VARS:
		case KclCommand.KCL_SHOW_LOCAL_VAR:
		case KclCommand.KCL_SHOW_LOCAL_VARS:
			return RespType.VAR_INFO;
		case KclCommand.KCL_SHOW_TASK:
			return RespType.TASK_INFO;
		case KclCommand.KCL_CHDIR:
		case KclCommand.KCL_SHOW_LNG:
		case KclCommand.KCL_DELETE_FILE:
			return RespType.ONE_RESP;
		case KclCommand.KCL_SET_VAR:
		case KclCommand.KCL_SET_LOCAL_VAR:
			return RespType.VAR_RSLT;
		case KclCommand.KCL_TYPE_ERRACT:
			return RespType.TYPE_DATA;
		default:
			return RespType.STATUS_ONLY;
		}
	}

	/**
	 * KCLのresp(RTN,STATUS)抽出・分析後KclResponseデータを返します.
	 */
	private KclResponse analyzeKclResponse(List<String> respData, RespType aRespType) {
		/** コントローラからの応答構造(最終) **/
		KclResponse resp;
		/** 変数情報のresp **/
		if (aRespType == RespType.VAR_INFO) {
			// Only VAR_INFO produces the KclVariableResp subtype, which checkServer and
			// setDebugEnvironment rely on when they cast the result.
			resp = new KclVariableResp();
			/** KCL変数情報の分析処理 **/
			((KclVariableResp) resp).convertVarsResponseData(respData);
		} else {
			resp = new KclResponse();
			/** STATUS判定のみのresp **/
			if (aRespType == RespType.STATUS_ONLY) {
				checkStatusOnlyData(respData, resp);
			}
			/** 単一応答のresp **/
			else if (aRespType == RespType.ONE_RESP) {
				resp.setStatus(true);
				// Treats the second line as the whole answer, since element 0 is skipped here as
				// in every other parser.
				resp.setMessage(respData.get(1));
			}
			/** プログラム詳細情報のresp **/
			else if (aRespType == RespType.PRG_INFO) {
				convertProgramResponseData(respData, resp);
			}
			/** プログラム情報のresp **/
			else if (aRespType == RespType.PRGS_INFO) {
				convertProgramsResponseData(respData, resp);
			}
			/** タスク情報のresp **/
			else if (aRespType == RespType.TASK_INFO) {
				convertTaskResponseData(respData, resp);
			} else if (aRespType == RespType.HISTORY_INFO) {
				convertHistoryResponseData(respData, resp);
			} else if (aRespType == RespType.TYPE_DATA) {
				convertTypeResponseData(respData, resp);
			} else {
				/** 変数設定結果のエラー判定 **/
				String errMsg = checkErrorResultData(respData);
				if (!errMsg.equals("")) {
					resp.setStatus(false);
					resp.setErrorMessage(errMsg);
				} else {
					resp.setStatus(true);
				}
			}
		}
		return resp;
	}

	/**
	 * KCL実行コマンド種類「RespType.STATUS_ONLY」の時のKCLのresp判定・KclResponseオブジェクト
	 * 設定を行います.
	 */
	private void checkStatusOnlyData(List<String> respData, KclResponse resp) {
		// The first element is ignored, and every later non-blank element is joined with '\n' to
		// form the error text. A reply with nothing after the first line is a success.
		String errMsg = "";
		for (int i = 0; i < respData.size(); i++) {
			/** 2行目以降の空でない行をエラーメッセージとして連結 **/
			if (i > 0) {
				if (respData.get(i).trim().length() != 0) {
					// A newline goes before every element except the first.
					errMsg = errMsg + (errMsg.isEmpty() ? "" : "\n") + respData.get(i);
				}
			}
		}
		/** エラーメッセージがなければ正常 **/
		if (!errMsg.equals("")) {
			resp.setStatus(false);
			resp.setErrorMessage(errMsg);
		} else {
			resp.setStatus(true);
		}
	}

	/**
	 * KCL実行コマンド種類「RespType.PRG_INFO」の時のKCLのrespを抽出・分析します.
	 */
	private void convertProgramResponseData(List<String> respData, KclResponse resp) {
		Map<String, Object> param = new HashMap<String, Object>();
		String[] respindex = { KclRespPrg.PROGRAM_NAME, KclRespPrg.COMMENT, KclRespPrg.PROGRAM_SIZE, KclRespPrg.CREATED_TIME, KclRespPrg.LAST_MODIFIED, KclRespPrg.SOURCE_FILE, KclRespPrg.ALLOCATED_SIZE, KclRespPrg.PROTECTION, KclRespPrg.STACK_SIZE, KclRespPrg.PRIORITY, KclRespPrg.TIME_SLICE, KclRespPrg.BUSY_LAMP, KclRespPrg.IGNORE_ABORT, KclRespPrg.IGNORE_PAUSE, KclRespPrg.TASK, KclRespPrg.CHECKSUM };
		// A successful reply needs more than 16 elements: one skipped header plus one line per
		// label, in this order. A shorter reply fails, with element 1 as the message when it
		// exists.
		if (respData.size() <= respindex.length) {
			resp.setStatus(false);
			if (respData.size() >= 2) {
				resp.setErrorMessage(respData.get(1));
			}
			return;
		} else {
			for (int i = 0; i < respindex.length; i++) {
				String temp = respData.get(i + 1);
				if (temp.indexOf(":") != -1) {
					// Keeps the text after the first colon, so "Name : FOO" stores "FOO". A line
					// without a colon is stored unchanged.
					temp = temp.substring(temp.indexOf(":") + 1).trim();
				}
				param.put(respindex[i], temp);
			}
			resp.setRespdata(param);
		}
		resp.setStatus(true);
	}

	/**
	 * KCL実行コマンド種類「RespType.PRGS_INFO」の時のKCLのrespを抽出・分析します.
	 * 設定値はProgsDataの各項目で,型チェックはせず情報として保持するのみ.
	 */
	private void convertProgramsResponseData(List<String> respData, KclResponse resp) {
		List<String> splitData = new ArrayList<String>();
		/** プログラム情報がなければエラーにする **/
		if (respData.size() <= 1) {
			resp.setStatus(false);
			return;
		}
		for (int i = 1; i < respData.size(); i++) {
			StringBuilder sb = new StringBuilder();
			splitData.clear();
			String line = respData.get(i);
			// Tokens are flushed to splitData when a space follows them. A colon right after a
			// word drops that word as a label. A colon after a space removes the last token
			// instead, so both "Name:" and "Name :" discard "Name".
			for (int j = 0; j < line.length(); j++) {
				char c = line.charAt(j);
				switch (c) {
				case ' ':
					/** 区切りがきた場合(スペース)、リストに追加 **/
					if (sb.length() != 0) {
						splitData.add(sb.toString());
						sb.setLength(0);
					}
					break;
				case ':':
					/** 名前, 値の区切り(コロン)が来た場合,名前を取り消す **/
					if (sb.length() == 0) {
						if (splitData.size() != 0) {
							splitData.remove(splitData.size() - 1);
						}
					} else {
						sb.setLength(0);
					}
					break;
				default:
					sb.append(c);
					break;
				}
			}
			Map<String, Object> param = new HashMap<String, Object>();
			/** ProgsDataの各項目を設定 **/
			for (ProgsData item : ProgsData.values()) {
				/** データが不足する場合は終了 **/
				if (splitData.size() <= item.ordinal()) {
					break;
				}
				String data = splitData.get(item.ordinal());
				if (!data.trim().equals("")) {
					param.put(item.name(), splitData.get(item.ordinal()));
				}
			}
			if (!param.isEmpty()) {
				/** Program1個分のKclResponseを設定 **/
				resp.setRespdata(param);
			}
		}
	}

	/**
	 * KCL実行コマンド種類「RespType.TASK_INFO」の時のKCLのrespを抽出・分析します.
	 */
	private void convertTaskResponseData(List<String> respData, KclResponse resp) {
		Map<String, Object> param = new HashMap<String, Object>();
		String[] respindex = { KclRespTask.TASK_NAME, KclRespTask.TASK_NUMBER, KclRespTask.TASK_STATUS, KclRespTask.ROUTINE_NAME, KclRespTask.CURRENT_LINE, KclRespTask.PROGRAM_TYPE, KclRespTask.HOLD_CONDITIONS, KclRespTask.PARENT_TASK, KclRespTask.NUM_CHILD_TASKS, KclRespTask.INVISIBLE_TASK, KclRespTask.SYSTEM_TASK, KclRespTask.PRIORITY };
		// Needs more than 12 elements, laid out like the program detail reply but with the task
		// labels below. A shorter reply fails, with element 1 as the message when present.
		if (respData.size() <= respindex.length) {
			resp.setStatus(false);
			if (respData.size() >= 2) {
				resp.setErrorMessage(respData.get(1));
			}
			return;
		} else {
			for (int i = 0; i < respindex.length; i++) {
				String temp = respData.get(i + 1);
				if (temp.indexOf(":") != -1) {
					temp = temp.substring(temp.indexOf(":") + 1).trim();
				}
				// The == comparisons hold because both sides are the same constant.
				if (respindex[i] == KclRespTask.TASK_STATUS) {
					// A status matches when it equals any spelling in one of these three arrays.
					// An unmatched status fails the whole response before any data is stored.
					String[] chkAbortString = { "ABORTED", "\uff7c\uff6d\uff73\uff98\uff6e\uff73", "\u7d42\u4e86", "\u5df2\u4e2d\u6b62" };
					String[] chkPausedString = { "PAUSED", "\uff72\uff81\uff7c\uff9e\uff83\uff72\uff7c", "\u4e00\u6642\u505c\u6b62", "\u5df2\u6682\u505c" };
					String[] chkRunningString = { "RUNNING", "\uff97\uff9d\uff86\uff9d\uff78\uff9e", "\u6b63\u5728\u8fd0\u884c" };

					if (Arrays.asList(chkAbortString).contains(temp)) {
						param.put(respindex[i], TaskStatus.ABORTED);
					} else if (Arrays.asList(chkPausedString).contains(temp)) {
						param.put(respindex[i], TaskStatus.PAUSED);
					} else if (Arrays.asList(chkRunningString).contains(temp)) {
						param.put(respindex[i], TaskStatus.RUNNING);
					} else {
						resp.setStatus(false);
						resp.setErrorMessage("TaskStatus = " + temp);
						return;
					}
				} else if (respindex[i] == KclRespTask.CURRENT_LINE) {
					try {
						// CurrentLine is stored as an Integer when it parses, and as the raw text
						// otherwise.
						param.put(respindex[i], Integer.parseInt(temp));
					} catch (NumberFormatException e) {
						param.put(respindex[i], temp);
					}
				} else {
					param.put(respindex[i], temp);
				}
			}
			resp.setRespdata(param);
		}
		resp.setStatus(true);
	}

	/**
	 * KCL実行コマンド種類「RespType.HISTORY_INFO」の時のKCLのrespを抽出.
	 */
	private void convertHistoryResponseData(List<String> respData, KclResponse resp) {
		Map<String, Object> param = null;
		// Needs more than 6 elements. Shorter replies fail, and an element 1 that starts with "^
		// ERROR" is handed to convertErrorMessage together with the whole list.
		if (respData.size() <= 6) {
			resp.setStatus(false);
			if (respData.size() >= 2) {
				/** エラー行で始まる場合はエラーメッセージを変換して設定 **/
				if (respData.get(1).trim().matches("^\\^ ERROR.*")) {
					resp.setErrorMessage(resp.convertErrorMessage(respData));
				} else {
					resp.setErrorMessage(respData.get(1));
				}
			}
			return;
		} else {
			boolean chkFlg = false;
			// Scanning starts at index 3. Lines that contain a colon alternate between a routine
			// line and a location line, and each pair adds one map.
			for (int i = 3; i < respData.size(); i++) {
				if (respData.get(i).indexOf(":") != -1) {
					String temp = respData.get(i).substring(respData.get(i).indexOf(":") + 1).trim();
					if (!chkFlg) {
						param = new HashMap<String, Object>();
						// The value "1 Routine: MAIN" gives RoutineDepth "1" and RoutineName
						// "MAIN". This assumes a space follows the depth.
						param.put(KclRespHistory.ROUTINE_DEPTH, temp.substring(0, temp.indexOf(" ")));
						temp = temp.substring(temp.indexOf(":") + 1).trim();
						param.put(KclRespHistory.ROUTINE_NAME, temp);
						chkFlg = true;
					} else {
						// The location line is split the same way into PausedLine, ProgramName and
						// ProgramType. i++ then skips the line after it, and the completed pair is
						// stored.
						param.put(KclRespHistory.PAUSED_LINE, temp.substring(0, temp.indexOf(" ")));
						temp = temp.substring(temp.indexOf(":") + 1).trim();
						param.put(KclRespHistory.PROGRAM_NAME, temp.substring(0, temp.indexOf(" ")));
						temp = temp.substring(temp.indexOf(":") + 1).trim();
						param.put(KclRespHistory.PROGRAM_TYPE, temp);
						i++;
						chkFlg = false;
						resp.setRespdata(param);
					}
				}
			}
		}
		resp.setStatus(true);
	}

	/**
	 * KCL実行コマンド種類「RespType.TYPE_DATA」の時のKCLのrespを抽出.
	 */
	private void convertTypeResponseData(List<String> respData, KclResponse resp) {
		/**エラー発生の確認**/
		if (respData.size() <= 2) {
			resp.setStatus(false);
			if (respData.size() >= 2) {
				resp.setErrorMessage(respData.get(1));
			}
			return;
		}
		resp.setStatus(true);
		/**エラーデータ格納**/
		int no = 1;
		for (int i = 2; i < respData.size(); i++) {
			String temp = respData.get(i).trim();
			if (!temp.equals("")) {
				// Splitting on double quotes needs at least four pieces. The third piece holds the
				// code, then the text: ' CODE-1 Some text ' gives ActErrCode "CODE-1" and
				// ActErrMessage "Some text".
				String[] eprm = temp.split("\"");
				if (eprm.length > 3) {
					Map<String, Object> param = new HashMap<String, Object>();
					temp = eprm[2].trim();
					// Numbering starts at 1 and counts only the entries that were actually stored.
					param.put(KclRespActErr.ERR_NO, String.valueOf(no++));
					param.put(KclRespActErr.ERR_CODE, temp.substring(0, temp.indexOf(" ")));
					param.put(KclRespActErr.ERR_MESSAGE, temp.substring(temp.indexOf(" ") + 1).trim());
					// Every entry is tagged with the controller's base URL, the same value getUrl
					// returns.
					param.put(KclRespActErr.ERR_RESOURCE, this.kclUrl.replace(FIX_KCL, ""));
					resp.setRespdata(param);
				}
			}
		}
	}

	/**
	 * RtnData用にエラーデータを抽出.
	 */
	private String checkErrorResultData(List<String> respData) {
		boolean isError = false;
		// Replies of three elements or fewer never count as errors. Otherwise the line right after
		// the first one containing "^ ERROR" is returned, and an error on the last line yields "".
		if (respData.size() > 3) {
			for (String line : respData) {
				if (isError) {
					return line;
				}
				if (line.indexOf("^ ERROR") != -1) {
					isError = true;
				}
			}
			/** 上記で見つからない⇒Errが発生しない **/
			return "";
		}
		return "";
	}

	public boolean checkServer() {
		try {
			/** 言語システム変数の読み取り **/
			KclVariableResp rtnKcl = (KclVariableResp) requestKclCommand(KclCommand.KCL_SHOW_VAR, "$DICT_CONFIG.$LANG_SUFFIX");
			String langSuffix = rtnKcl.getValue().replace("'", "");
			/** 言語に応じて受信データのエンコードを設定 **/
			if (Objects.equals(langSuffix, "jp") || Objects.equals(langSuffix, "kn")) {
				/** (JP)日本語 (KN)カタカナ **/
				this.lang = ServerLang.JAPANESE;
				// The suffix request itself was decoded with the previous encoding. Only later
				// replies use the charset chosen here.
				this.encoding = "shift-jis";
			} else if (Objects.equals(langSuffix, "ch")) {
				this.lang = ServerLang.CHINESE;
				this.encoding = "gb2312";
			} else {
				this.lang = ServerLang.ENGLISH;
				this.encoding = "utf-8";
			}
			return true;
		} catch (Exception e) {
			// Any failure, including a missing or non-matching variable, shows the connection
			// error dialog and returns false. lang and encoding are left as they were.
			e.printStackTrace();
			/** 接続エラーをダイアログ表示 **/
			CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.HTTPConnection_0);
		}
		return false;
	}

	public ServerLang getLang() {
		return this.lang;
	}

	public boolean setDebugEnvironment() {
		/** クリア対象のコマンド **/
		String[] releaseGuard = { "RUN", "CLEAR", "ABORT", "STEP", "PAUSE" };
		try {
			/** [HTTPKCL]CMDSの読み取り **/
			KclVariableResp rtnKcl = (KclVariableResp) requestKclCommand(KclCommand.KCL_SHOW_VAR, "[HTTPKCL]CMDS");
			List<KclVariableResp.KclVariable> vars = rtnKcl.getChild();
			for (int i = 0; i < vars.size(); i++) {
				/** 対象コマンドを空文字でクリア **/
				if (Arrays.asList(releaseGuard).contains(vars.get(i).getValue())) {
					// Writes the slot back by joining "[HTTPKCL]CMDS", the child's name and "=''"
					// into one set var parameter.
					requestKclCommand(KclCommand.KCL_SET_VAR, "[HTTPKCL]CMDS" + vars.get(i).getName() + "=''");
				}
			}
			/** $RMT_MASTERの確認 **/
			rtnKcl = (KclVariableResp) requestKclCommand(KclCommand.KCL_SHOW_VAR, "$RMT_MASTER");
			// A $RMT_MASTER value other than 1 returns false. An exception anywhere in this method,
			// such as no reply, is logged and returns false too.
			int rmtMaster = Integer.parseInt(rtnKcl.getValue());

			/** $RMT_MASTERが1以外ならFalse **/
			if (rmtMaster != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
			return false;
		}
		return true;
	}
}
