/*
 * Models the single debug thread of a KAREL program that runs on a controller, and drives that
 * program with KCL commands sent over the target's HTTP connection. The constructor sends a step
 * mode command and then run. A timer task then checks the task with show task: on a pause it
 * builds the stack frames, while running it hands off to a polling thread, and otherwise it
 * terminates. createStackFrame rebuilds the main and routine frames from show history, fills in
 * their variables and refreshes the active error view. The run and suspend flags live in the
 * parent target, and most IThread queries delegate to it, while the stepOver field gates the step
 * over action.
 */
package obbetro.support.karel.debug.thread;

import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.core.KarelSourceMessage;
import obbetro.support.karel.debug.KarelHttpManager;
import obbetro.support.karel.debug.KarelLineManager;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.kcl.KclCommand;
import obbetro.support.karel.debug.kcl.KclResponse;
import obbetro.support.karel.debug.kcl.KclVariableResp;
import obbetro.support.karel.debug.ruler.KarelProgramFileManager;
import obbetro.support.karel.ui.KarelUI;
import obbetro.support.karel.ui.view.KarelActErrData;
import obbetro.support.karel.ui.view.KarelActiveErrorView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * スタックフレームを管理するデバッグスレッドクラス
 */
public class KarelThread extends DebugElement implements IThread, KclCommand {
	// ルーチンのスタックフレームを格納するマップ
	private Map<String, KarelStackFrame> routineStackFrame;
	// メインプログラムのスタックフレームを格納
	private KarelStackFrame mainStackFrame;
	// プログラム名
	private String prgname;
	// 拡張子つきプログラム名
	private String filename;
	// Eclipse上の停止行番号
	private int eclBrkLine;
	// 親のKarelDebugTargetのインスタンスを格納
	private KarelDebugTarget target;
	// stepOverの状態を格納
	private boolean stepOver;
	// プログラムの情報を取得するインスタンス格納用フィールド変数
	private final KarelProgramFileManager prgFileManager;

	/**
	 * 変数初期化処理
	 *
	 * @param target
	 */
	public KarelThread(KarelDebugTarget target, String fileName, String prj) {
		super(target);
		// HashMap初期化
		routineStackFrame = new LinkedHashMap<String, KarelStackFrame>();
		// stepOver状態の初期化
		stepOver = false;
		// プログラムの情報を取得するインスタンス取得
		prgFileManager = KarelProgramFileManager.getInstance();
		// KarelDebugTargetインスタンス格納
		this.target = target;
		// 親プログラムを抽出
		prgname = target.getPrgName();
		// プログラム名を格納
		filename = fileName;
		// runコマンド
		if (!requestRunCommand(target.isFirstStep() ? KclCommand.KCL_STEP_ON : KclCommand.KCL_STEP_OFF)) {
			// requestRunCommand already terminates the target when the step command fails, but
			// when run fails it only returns the thread to the paused state, so this terminate
			// also ends the target in that case.
			try {
				terminate();
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * プログラム名(拡張子なし)を返す
	 *
	 * @return プログラム名(拡張子なし)
	 */
	public String getPrgName() {
		return target.getPrgName();
	}

	/**
	 * コマンド送信に使うHTTP接続を返す
	 *
	 * @return HTTP接続
	 */
	protected KarelHttpConnection getHttp() {
		return target.getHttp();
	}

	/**
	 * PC実装変数を格納できるスタックフレームを生成して登録処理
	 *
	 * @param routineName 実行中のルーチン名
	 * @param crntLine 中断した行番号
	 * @param pausedprg 実行中のプログラム名
	 */
	public void createStackFrame(final String routineName, final int crntLine, final String pausedprg) throws Exception {
		// show history コマンド発行
		final KclResponse resp = getHttp().requestKclCommand(KclCommand.KCL_SHOW_HISTORY, getPrgName());
		// show history returns one parameter set per nesting level, and the last index, nestcount
		// - 1, is the main program; with nestcount 3, index 2 fills the main frame and indices 0
		// and 1 become routine frames.
		final int nestcount = resp.getParamCount();
		// プログラム実装形式(PC/TP)を取得
		final String mainProgtype = (String) resp.getParameter(KclRespHistory.PROGRAM_TYPE, nestcount - 1);

		// メインスタック実装形式がPC実装かTP実装のみ変数を取得
		if (mainProgtype.equals("PC") || mainProgtype.equals("TP")) {

			// The controller line comes from PausedLine for a PC main program but from the
			// caller's crntLine for a TP main program.
			String sline = "";
			if (mainProgtype.equals("PC")) {
				sline = (String) resp.getParameter(KclRespHistory.PAUSED_LINE, nestcount - 1);
			} else if (mainProgtype.equals("TP")) {
				sline = String.valueOf(crntLine);
			}

			// Eclipse向けの行番号に変換
			final String eclipseLineNumber = KarelLineManager.getInstance().getEclipseLine(target.getMainFile(),
					filename, Integer.valueOf(sline));

			// eclBrkLine keeps the Eclipse-side line shown by getName, while the controller line
			// sline is passed to the frame separately; a non-numeric line string throws
			// NumberFormatException out of this method.
			eclBrkLine = Integer.valueOf(eclipseLineNumber);

			// The main frame object is reused across pauses, so only its position is updated and
			// its old variables are dropped before new ones are added.
			if (mainStackFrame != null) {
				mainStackFrame.setStackFrame(this, prgname, eclBrkLine, Integer.valueOf(sline));
				// 前回情報をクリア
				mainStackFrame.clearKarelVariable();
			} else {
				// 新規作成
				mainStackFrame = new KarelStackFrame(this, getPrgName(), filename, eclBrkLine, Integer.valueOf(sline));
			}

			// Global variables are fetched only for a PC main program, so a TP main frame holds no
			// variables.
			if (mainProgtype.equals("PC")) {
				// show vars コマンド
				final KclVariableResp varResp = (KclVariableResp) getHttp().requestKclCommand(KclCommand.KCL_SHOW_VARS,
						getPrgName());
				mainStackFrame.addKarelVariables(varResp);
			}
		} else {
			// メインスタック実装形式がPC実装/TP実装以外の場合は終了
			terminate();
			return;
		}

		// ルーチンスタックを一旦クリア
		routineStackFrame.clear();

		// スタックフレーム追加処理
		if (nestcount > 1) {
			// Routine frames are rebuilt on every pause, and only PC entries get a frame, so TP
			// levels in the history are skipped.
			for (int i = 0; i < nestcount - 1; i++) {
				final String routineProgtype = (String) resp.getParameter(KclRespHistory.PROGRAM_TYPE, i);
				// PC実装型のみ変数情報を確認
				if (routineProgtype.equals("PC")) {
					// ルーチン名取得
					final String routine = (String) resp.getParameter(KclRespHistory.ROUTINE_NAME, i);
					// ポーズした行の取得
					final String routineline = (String) resp.getParameter(KclRespHistory.PAUSED_LINE, i);
					// プログラム名を取得
					final String prgName = (String) resp.getParameter(KclRespHistory.PROGRAM_NAME, i);
					// 拡張子付きプログラムを抽出
					final String routineFileName = prgFileManager.getFileName(prgName);
					// Each frame is keyed by its history index, so two routine levels paused at
					// the same line number keep a frame each. The LinkedHashMap keeps history
					// order, which getStackFrames and getTopStackFrame depend on.
					final int routineLineCount = Integer.parseInt(routineline);
					final String eclLineNumber = KarelLineManager.getInstance().getEclipseLine(target.getMainFile(),
							routineFileName, Integer.valueOf(routineLineCount));

					// スタックフレーム情報のインスタンス生成
					final KarelStackFrame stackframe = new KarelStackFrame(this, routine, routineFileName,
							Integer.valueOf(eclLineNumber), routineLineCount);
					// スタックフレームに各実行状態を追加
					routineStackFrame.put(String.valueOf(i), stackframe);

					// ルーチンスタックで個々に変数情報取得
					if (stackframe != null && mainProgtype.equals("PC")) {
						// The request is sent as show local vars IN routine FROM prg prg, and only
						// when the main program is PC, so routines under a TP main program get
						// frames without variables.
						final String[] params = { "IN", routine, "FROM", getPrgName(), getPrgName() };
						// show local vars コマンド
						final KclVariableResp varResp = (KclVariableResp) getHttp()
								.requestKclCommand(KclCommand.KCL_SHOW_LOCAL_VARS, params);
						stackframe.addKarelVariables(varResp);
					}
				}
			}
		}

		// アクティブエラー情報を取得
		final KclResponse respdata = getHttp().requestKclCommand(KclCommand.KCL_TYPE_ERRACT);
		// アクティブエラーに情報を更新
		updateActiveErrorInfo(respdata);
		// チェンジイベント通知
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
		// サスペンドイベント通知
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
	}

	/**
	 * アクティブエラーに情報を更新
	 */
	private void updateActiveErrorInfo(KclResponse respdata) {
		final KarelActiveErrorView viewer = KarelUI.getActErrViewer();
		// アクティブエラーデータを格納
		final List<KarelActErrData> list = new ArrayList<KarelActErrData>();
		// Each response index becomes one error row. An empty response still refreshes the view
		// with an empty list, which clears it, but it does not bring the view forward.
		if(respdata.getParamCount() != 0) {
			for (int i = 0; i < respdata.getParamCount(); i++) {
				KarelActErrData edata = new KarelActErrData();
				edata.setNo((String) respdata.getParameter(KclRespActErr.ERR_NO, i));
				edata.setCode((String) respdata.getParameter(KclRespActErr.ERR_CODE, i));
				edata.setMessage((String) respdata.getParameter(KclRespActErr.ERR_MESSAGE, i));
				edata.setResource((String) respdata.getParameter(KclRespActErr.ERR_RESOURCE, i));
				list.add(edata);
			}
		}
		// UIスレッドで同期してビューを更新
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// syncExec blocks the calling thread, usually the timer or polling thread, until
				// the UI thread has refreshed the view.
				viewer.refresh(list);
				if(list.size() != 0) {
					try {
						// The view is brought up only when at least one error exists, and
						// VIEW_VISIBLE shows it without giving it focus.
						KarelPlugin.getDefault().getKlpage().showView(KarelActiveErrorView.ID,
								null, IWorkbenchPage.VIEW_VISIBLE);
					} catch (final PartInitException e) {
						KarelPlugin.getDefault().getKlpage().findView(KarelActiveErrorView.ID);
					}
				}
			}
		});
	}

	/**
	 * 指定リソースのアクティブエラー情報をクリア
	 *
	 * @param resource 対象リソース
	 */
	public void clearActiveErrorInfo(final String resource) {
		final KarelActiveErrorView viewer = KarelUI.getActErrViewer();
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The resource is cleared only while the view is still attached to a workbench
				// window; otherwise the call does nothing.
				if (viewer.getSite().getWorkbenchWindow() != null) {
					viewer.clearResource(resource);
				}
			}
		});
	}

	/**
	 * 名前取得処理
	 *
	 * @return スレッド名
	 */
	@Override
	public String getName() throws DebugException {
		// The name takes the form Thread (P) F, with " suspend 12line" appended when the target
		// can resume and eclBrkLine is 12.
		String strRtn = "Thread (" + getPrgName() + ") " + target.getTargetFile();
		if (target.canResume()) {
			// ポーズ時の状態を出力
			strRtn += (" suspend " + eclBrkLine + "line");
		}
		return strRtn;
	}

	/**
	 * メインプログラム判定処理
	 *
	 * @return true::メインスレッド   false::サブスレッド
	 */
	public boolean isMainStack(final String sourceName) {
		// Objects.equals makes a null sourceName return false, unless the program name is null as
		// well.
		if (Objects.equals(sourceName, getPrgName())) {
			return true;
		}
		return false;
	}

	/**
	 * グローバル変数リストのゲッター
	 *
	 * @return スレッドの所持するグローバル変数リスト
	 */
	public IVariable[] getGlobalVariable() {
		// Returns null both before the first pause and when reading the frame's variables fails,
		// so callers must handle null.
		if (mainStackFrame == null) {
			return null;
		}
		try {
			return mainStackFrame.getVariables();
		} catch (final DebugException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * スタックフレーム情報をIStackFrame型にキャストして参照を返す
	 */
	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		// メインスタックフレーム分足している
		final IStackFrame[] newStack = new IStackFrame[routineStackFrame.size() + 1];
		// Routine frames come first in history order and the main frame goes last, so two routine
		// frames give [r0, r1, main]. Before the first pause mainStackFrame is null, and so is the
		// last slot.
		int index = 0;
		for (String key : routineStackFrame.keySet()) {
			final KarelStackFrame klStackFrame = routineStackFrame.get(key);
			newStack[index] = klStackFrame;
			++index;
		}
		// メインスタックフレームのみ一番最後に格納
		newStack[index] = mainStackFrame;
		return newStack;
	}

	/**
	 * スタックフレーム保持の確認処理
	 */
	@Override
	public boolean hasStackFrames() throws DebugException {
		// サスペンド(ポーズ)中の場合のみtrueを返す
		return isSuspended();
	}

	/**
	 * ルーチンスタックを見つけた場合先頭のルーチンを抽出しreturn 見つからない場合メインスタック状態を返す
	 *
	 * @return メインスタックプログラム状態 or 先頭ルーチン状態
	 */
	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		// The first map entry comes from history index 0, which getStackFrames also puts on top.
		// With no routine frames the main frame is returned, and it may still be null.
		if (routineStackFrame.size() > 0) {
			final Iterator<String> iterator = routineStackFrame.keySet().iterator();
			if (iterator.hasNext()) {
				final String key = iterator.next();
				return routineStackFrame.get(key);
			}
		}
		return mainStackFrame;
	}

	/**
	 * モデル識別子の取得
	 *
	 * @return モデル識別子
	 */
	@Override
	public String getModelIdentifier() {
		return null;
	}

	/**
	 * 実行できるか判断
	 *
	 * @return 実行できるか
	 */
	@Override
	public boolean canResume() {
		// Every run state query delegates to the target, whose flags requestRunCommand, suspend
		// and the polling thread update through setResumed and setSuspend.
		return getDebugTarget().canResume();
	}

	/**
	 * 実行処理
	 */
	@Override
	public void resume() throws DebugException {
		getDebugTarget().resume();
	}

	/**
	 * サスペンド出来るか
	 *
	 * @return サスペンド処理が出来るか(デバッグ処理の余地があるか)の判定結果
	 */
	@Override
	public boolean canSuspend() {
		return getDebugTarget().canSuspend();
	}

	/**
	 * サスペンド中か判断
	 *
	 * @return サスペンド状態であるか
	 */
	@Override
	public boolean isSuspended() {
		return getDebugTarget().isSuspended();
	}

	/**
	 * サスペンド処理
	 */
	@Override
	public void suspend() throws DebugException {
		// Pausing takes two commands: pause with the program name and FORCE, then show task to
		// confirm. A failed status from either shows an error dialog and terminates the whole
		// target.
		try {
			// PCプログラムの強制中断に使うサブコマンド文字列
			final String subcommand = prgname + "%20FORCE";
			KclResponse rtnKcl = getHttp().requestKclCommand(KclCommand.KCL_PAUSE, subcommand);

			if (!rtnKcl.getStatus()) {
				infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", "PAUSE").
						replace("111", rtnKcl.getErrorMessage()));
				terminate();
				return;
			}

			rtnKcl = getHttp().requestKclCommand(KclCommand.KCL_SHOW_TASK, prgname);
			if (!rtnKcl.getStatus()) {
				infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", "SHOW TASK").
						replace("111", rtnKcl.getErrorMessage()));
				terminate();
				return;
			}

			// ポーズ完了を確認
			if (rtnKcl.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.PAUSED) {
				// On a confirmed pause the same flags are set as in requestRunCommand's pause
				// branch. eclBrkLine briefly holds the controller's CurrentLine until
				// createStackFrame overwrites it with the Eclipse line.
				target.setResumed(true);
				target.setSuspend(false);
				stepOver = true;
				// 一時停止時の行計算
				eclBrkLine = (int) rtnKcl.getParameter(KclRespTask.CURRENT_LINE);
				// スタックフレーム生成
				createStackFrame((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME), eclBrkLine,
						((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME)).toLowerCase());
			}
		} catch (final Exception e) {
			// Exceptions, including those thrown by createStackFrame, are only printed, and the
			// pause flags already set stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * 終了できるか
	 *
	 * @return 終了できるか
	 */
	@Override
	public boolean canTerminate() {
		return getDebugTarget().canTerminate();
	}

	/**
	 * 終了しているか
	 *
	 * @return 終了状態か
	 */
	@Override
	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	/**
	 * 終了処理
	 */
	@Override
	public void terminate() throws DebugException {
		// Terminating the thread ends the whole debug target, and a TERMINATE event is then fired
		// for this thread.
		getDebugTarget().terminate();
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}

	/**
	 * ステップ実行できるか
	 */
	@Override
	public boolean canStepInto() {
		// Step into and step return are never offered; the only step action is step over.
		return false;
	}

	/**
	 * ステップ実行処理
	 */
	@Override
	public void stepInto() throws DebugException {
	}

	/**
	 * stepOverを設定
	 *
	 * @param stepOver
	 */
	public void setStepOver(final boolean stepOver) {
		this.stepOver = stepOver;
	}

	/**
	 * 次へを実行できるか
	 */
	@Override
	public boolean canStepOver() {
		// requestRunCommand clears this flag, and every confirmed pause sets it again, so step
		// over is enabled only while paused.
		return stepOver;
	}

	/**
	 * 次へを実行
	 */
	@Override
	public void stepOver() throws DebugException {
		// Step over sends step on followed by run, the same path the constructor can take. The
		// SUSPEND event fires right after the commands are sent, before the delayed status check
		// has run.
		requestRunCommand(KclCommand.KCL_STEP_ON);
		// サスペンドイベント通知
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
	}

	/**
	 * ステップを実行しているか
	 */
	@Override
	public boolean isStepping() {
		return false;
	}

	/**
	 * ステップ完了が出来るかの判定
	 *
	 * @return false
	 */
	@Override
	public boolean canStepReturn() {
		return false;
	}

	/**
	 * ステップ完了処理
	 */
	@Override
	public void stepReturn() throws DebugException {
	}

	/**
	 * ブレークポイントの取得
	 */
	@Override
	public IBreakpoint[] getBreakpoints() {
		return null;
	}

	/**
	 * 優先度の取得
	 *
	 * @return 優先度
	 */
	@Override
	public int getPriority() throws DebugException {
		return 0;
	}

	/**
	 * RUNコマンドの実行とタイマー処理
	 */
	public boolean requestRunCommand(final String stepcommand) {
		// 実行中状態に設定
		stepOver = false;
		// Before anything is sent, the thread takes the running state: step over is disabled and
		// the target flags are set opposite to their paused values.
		target.setResumed(false);
		target.setSuspend(true);
		try {
			KclResponse rtnKcl;
			// step off is sent without a program name, while any other step command carries
			// prgname as its argument.
			if (Objects.equals(stepcommand, KclCommand.KCL_STEP_OFF)) {
				rtnKcl = getHttp().requestKclCommand(stepcommand);
			} else {
				rtnKcl = getHttp().requestKclCommand(stepcommand, prgname);
			}
			// A failed step command terminates the target and returns false.
			if (!rtnKcl.getStatus()) {
				infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", stepcommand).
						replace("111", rtnKcl.getErrorMessage()));
				terminate();
				return false;
			}

			rtnKcl = getHttp().requestKclCommand(KclCommand.KCL_RUN, prgname);
			// A failed run leaves the thread paused: the flags return to the paused set and a
			// SUSPEND event is fired instead of terminating.
			if (!rtnKcl.getStatus()) {
				infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", "RUN").
						replace("111", rtnKcl.getErrorMessage()));
				// run失敗時は一時停止状態に戻す
				target.setResumed(true);
				target.setSuspend(false);
				stepOver = true;
				fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
				return false;
			}

			// A single check runs 100 ms after run. PAUSED builds the frames, RUNNING starts
			// repeated polling, and any other status is treated as finished and terminates.
			final Timer timer = new Timer();
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The one check is the timer's last task, so its thread ends after it.
					timer.cancel();
					try {
						final KclResponse rtnKcl = getHttp().requestKclCommand(KclCommand.KCL_SHOW_TASK, prgname);
						if (!rtnKcl.getStatus()) {
							infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", "SHOW TASK").
									replace("111", rtnKcl.getErrorMessage()));
							terminate();
							return;
						}
						// 実行完了 or 一時停止時の処理
						if (rtnKcl.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.PAUSED) {
							target.setResumed(true);
							target.setSuspend(false);
							stepOver = true;
							// スタックフレーム生成
							createStackFrame((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME),
									(int) rtnKcl.getParameter(KclRespTask.CURRENT_LINE),
									((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME)).toLowerCase());
							// Returning here skips the trailing SUSPEND event, because
							// createStackFrame has already fired CHANGE and SUSPEND.
							return;
						} else if (rtnKcl.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.RUNNING) {
							// After the poller starts, control falls through to the SUSPEND event
							// below while the program is still running.
							pollingPauseRet(rtnKcl, target.getConfiguration(), prgname, target);
						} else {
							// いずれでもない場合(=終了)
							terminate();
							return;
						}
					} catch (final Exception e) {
						// 例外と通常異常 同じ内容出力
						KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
					}
					// サスペンドイベント通知
					fireEvent(new DebugEvent(KarelThread.this, DebugEvent.SUSPEND));
				}
			};
			// The task runs on the Timer's background thread, so createStackFrame and the dialogs
			// are reached off the UI thread.
			timer.schedule(task, 100L);
		} catch (final Exception e) {
			// A command that could not be sent, for example on a lost connection, leaves the
			// thread paused as a failed run does, and the exception is logged.
			target.setResumed(true);
			target.setSuspend(false);
			stepOver = true;
			fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
			// 例外と通常異常 同じ内容出力
			KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
			return false;
		}
		// true is returned once run has succeeded and the check is scheduled.
		return true;
	}

	/**
	 * プログラム実行中の状態監視
	 *
	 * @param retcode httpコマンド応答
	 * @param configuration Eclipseの作成情報
	 */
	private void pollingPauseRet(final KclResponse retcode, final ILaunchConfiguration configuration,
			final String pname, final KarelDebugTarget debugTarget) {
		// 別スレッドでタスク状態をポーリング
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The poller uses a connection obtained from KarelHttpManager for the
				// configuration, not this thread's own, and checks show task every 1000 ms until
				// the status leaves RUNNING or the target has terminated. After an exception the
				// next query also waits 1000 ms.
				while (retcode.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.RUNNING
						&& !debugTarget.isTerminated()) {
					try {
						final KclResponse rtnKcl = KarelHttpManager.getInstance().setHttpInstance(configuration)
								.requestKclCommand(KclCommand.KCL_SHOW_TASK, pname);
						// A failed show task only shows the dialog and stops polling; it does not
						// terminate.
						if (!rtnKcl.getStatus()) {
							infoDialog("Error", KarelSourceMessage.ErrorMessage_2.replace("000", "SHOW TASK").
									replace("111", rtnKcl.getErrorMessage()));
							return;
						}

						if (rtnKcl.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.RUNNING) {
							Thread.sleep(1000);
							continue;
						} else {
							// 実行完了 or 一時停止時の処理
							if (rtnKcl.getParameter(KclRespTask.TASK_STATUS) == KclCommand.TaskStatus.PAUSED) {
								// On a pause, the flags and frames are updated through the target
								// instead of this thread; the routine name is passed lower-cased
								// and CurrentLine is passed twice.
								debugTarget.setResumed(true);
								debugTarget.setSuspend(false);
								debugTarget.setStepOver(true);
								debugTarget.createStackFrame((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME),
										(int) rtnKcl.getParameter(KclRespTask.CURRENT_LINE),
										((String) rtnKcl.getParameter(KclRespTask.ROUTINE_NAME)).toLowerCase(),
										(int) rtnKcl.getParameter(KclRespTask.CURRENT_LINE));
							} else {
								// 終了の場合アイコンなどの状態を更新
								terminate();
							}
							return;
						}
					} catch (final Exception e) {
						// 例外と通常異常 同じ内容出力
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (final InterruptedException ie) {
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * インフォメーションダイアログを表示(UIスレッドとして表示)
	 *
	 * @param message ダイアログに表示するメッセージ
	 */
	public void infoDialog(final String title, final String message) {
		// syncExec makes the caller wait until the dialog is closed, and the null parent shell
		// means the dialog has no owning window.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(null, title, message);
			}
		});
	}
}
