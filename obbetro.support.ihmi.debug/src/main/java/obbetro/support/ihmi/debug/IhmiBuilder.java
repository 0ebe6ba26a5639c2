/*
 * Builds an iHMI project as an Eclipse incremental builder, turning the project's src folder into
 * per-language robot files in output and packing them into an .ipl archive. build sets the console
 * streams, extracts the bundled component zip into a fresh temp folder and runs execBuild.
 * execBuild sorts sources into a temp src folder or straight into output, converts ishtm to shtm
 * and ihtml to hhtm, and writes one localized file per language. KarelBuilder.execBuild then runs
 * on src and output, .kl files are deleted and output is zipped. The out and err fields are set at
 * the start of every build, and all helper methods write to them.
 */
package obbetro.support.ihmi.debug;

import obbetro.support.common.CommonApi;
import obbetro.support.ihmi.core.IhmiPlugin;
import obbetro.support.ihmi.internal.core.GetComponent;
import obbetro.support.karel.debug.KarelBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * iHMIコンパイラ
 */
public class IhmiBuilder extends IncrementalProjectBuilder {
  /** コンソール */
  private MessageConsole cons;
  /** 標準出力 */
  private MessageConsoleStream out;
  /** エラー出力 */
  private MessageConsoleStream err;
  
  /**
   * iHMIソース拡張子定義
   */
  private interface IhmiType {
    /** utx拡張子 */
    public static final String UTX = ".utx";
    /** vut拡張子 */
    public static final String VUT = ".vut";
    /** ishtm拡張子 */
    public static final String ISHTM = ".ishtm";
    /** shtm拡張子 */
    public static final String SHTM = ".shtm";
    /** lxml拡張子 */
    public static final String LXML = ".lxml";
    /** ihtml拡張子 */
    public static final String IHTML = ".ihtml";
    /** hhtm拡張子 */
    public static final String HHTM = ".hhtm";
  }

  /**
   * ロボット用出力拡張子定義
   */
  private interface OutType {
    /** stm拡張子 */
    public static final String STM = ".stm";
    /** xml拡張子 */
    public static final String XML = ".xml";
    /** htm拡張子 */
    public static final String HTM = ".htm";
  }
  
  /** iHMI　Component 拡張子 */
  private static final String CONST_IPL_EXT = ".ipl";
  
  /** ZIPファイル格納 */
  private static final String ZIP_FILE = "ihmicomponent.zip";
  /** iHMIソースフォルダ */
  private static final String SRC_FOLDER = "src";
  /** iHMI出力フォルダ */
  private static final String OUT_FOLDER = "output";
  
  /**
   * 作業情報
   *
   */
  private class WorkType {
    /** 処理対象言語 */
    String[] languages;
    /** 作業総件数 */
    int  totalWork;
  }
  
  /**
   * ビルド処理
   * @param kind            ビルドのタイミング
   * @param args            追加情報
   * @param monitor         プログレスモニタ
   * @return IProject[]    常にnull
   * @throws CoreException   ビルドエラー
   */
  @Override
  protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
    // Held outside the try so the finally block can delete the temp folder whatever step fails.
    File tmpFolder = null;

    // コンソール取得
    this.cons = CommonApi.getConsole();
    // Two streams on the same console, so normal progress and error text can be coloured
    // differently.
    this.out = cons.newMessageStream();
    this.err = cons.newMessageStream();

    final Display display = Display.getDefault();
    // SWT colours may only be set on the UI thread, so the change is made synchronously through
    // the display.
    display.syncExec(new Runnable() {
      @Override
      public void run() {
        IhmiBuilder.this.err.setColor(display.getSystemColor(SWT.COLOR_RED));
      }
    });
    
    // ビルド対象プロジェクト
    IProject project = getProject();
    
    // ビルド対象フォルダを取得
    IFolder srcFolder = project.getFolder(SRC_FOLDER);
    // ビルド対象のフォルダ存在チェック
    if (!srcFolder.exists()) {
      // A missing src folder is logged rather than thrown, so Eclipse marks no build failure and
      // output is left untouched.
      IhmiPlugin.getDefault().logOutput(IStatus.ERROR, srcFolder.getFullPath().toString() + " is not exists.");
      return null;
    }
    // ビルド対象のフォルダ内ファイル有無チェック
    if (srcFolder.members().length == 0) {
      IhmiPlugin.getDefault().logOutput(IStatus.ERROR, srcFolder.getFullPath().toString() + " is no files.");
      return null;
    }
    
    // Any failure from here on is only logged, so the project refresh and the null return below
    // still happen.
    try {
      // システムのテンポラリディレクトリ
      String tmpProperty = System.getProperty("java.io.tmpdir");
      // A uniquely named ihmi_ folder keeps the component files and working copies of each build
      // apart from other builds.
      Path tmpPath = Files.createTempDirectory(Paths.get(tmpProperty), "ihmi_");
      tmpFolder = new File(tmpPath.toAbsolutePath().toString());

      // iHMIコンポーネントを作業フォルダに展開
      GetComponent gc = new GetComponent();
      // Component files must be in the temp folder before execBuild, because copyComponentFiles
      // reads them from there.
      gc.copy(tmpFolder, ZIP_FILE);
      
      // iHMIビルド実行
      execBuild(project, tmpFolder, monitor);
      
      // Runs only if execBuild returned normally, so a conversion error also skips this step and
      // the zipping.
      KarelBuilder.execBuild(project, srcFolder,
          project.getFolder(OUT_FOLDER), out, err, false);
      
      // Karelファイルを削除
      File outFolder = new File(project.getFolder(OUT_FOLDER).getLocation().toString());
      // Removes .kl files from output so they are not packed into the archive.
      CommonApi.deleteSpecificFile(outFolder, KarelBuilder.FILE_EXT);
      
      // 圧縮対象フォルダが存在する場合、ZIP化
      if (outFolder.exists() && outFolder.isDirectory()) {
        this.compressZip(outFolder);
      }

    } catch (IOException e) {
      // IOException and other exceptions are handled the same way: only the message is logged.
      IhmiPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
    } catch (Exception e) {
      IhmiPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
    } finally {
      if (tmpFolder != null && tmpFolder.exists()) {
        // 作業フォルダの削除
        CommonApi.deleteFolder(tmpFolder);
      }
    }
    
    // Files were written through java.io, so the workspace is refreshed to make output and the
    // .ipl visible in Eclipse.
    project.refreshLocal(IProject.DEPTH_INFINITE, null);
    
    // Returning null asks Eclipse for no resource deltas of other projects on the next build.
    return null;
  }
  
  /**
   * 圧縮処理を行う
   * @param outfolder 圧縮可能対象フォルダ
   * @throws Exception
   */
  private void compressZip(File outfolder) throws Exception {
    byte buf[] = new byte[1024];
    ZipOutputStream zos = null;
    InputStream is = null;

    // The archive goes into the parent of output, which is the project directory, so clean finds
    // it as project name plus .ipl.
    String zipname = outfolder.getParent() + File.separator + getProject().getName() + CONST_IPL_EXT;
    // 対象フォルダ以下のファイルリストを取得
    File[] files = CommonApi.getFileList(outfolder);

    try {
        // ZIP出力
        zos = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipname)), Charset.forName("Shift-JIS"));
        // Entry names are the absolute path with the output prefix and separator removed, e.g.
        // ...\output\maineg.stm gives the entry maineg.stm.
        for (File file : files) {
            // ZIPEntry作成
            ZipEntry entry = new ZipEntry(file.getAbsolutePath().replace(outfolder.getAbsolutePath() + File.separator, ""));
            // Entry書き込み
            zos.putNextEntry(entry);
            is = new BufferedInputStream(new FileInputStream(file));
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1; len is the number of bytes
            // actually read.
            while ((len = is.read(buf)) != -1) {
                zos.write(buf, 0, len);
            }
            // Each input is closed before the next file is opened, so only the last one can still
            // be open when the finally block runs.
            is.close();
        }
    } finally {
        if (zos != null) zos.close();
        if (is != null) is.close();
    }
  }

  /**
   * ビルドのクリーン処理を行う
   * @param monitor  進捗モニタ
   * @throws CoreException 
   */
  @Override
  protected void clean(IProgressMonitor monitor) throws CoreException {
      IProject project = getProject();

      // Outputフォルダ削除
      IFolder outFolder = project.getFolder(OUT_FOLDER);
      // Deletes with force true so files that are out of sync with the workspace are removed as
      // well.
      if (outFolder.exists()) {
          outFolder.delete(true, null);
      }

      // zipファイル削除
      IFile outZipFile = project.getFile(project.getName() + CONST_IPL_EXT);
      // Same name build gives the archive, project name plus .ipl in the project root.
      if (outZipFile.exists()) {
          outZipFile.delete(true, null);
      }
      
      // スーパークラスのクリーン処理を呼び出す。
      super.clean(monitor);
      
  }
  
  /**
   * iHMI実処理
   * @param project    処理対象プロジェクト
   * @param tmpFolder  作業フォルダ
   * @param monitor    進捗モニタ
   * @throws Exception 
   */
  protected void execBuild(IProject project,
      File tmpFolder, IProgressMonitor monitor) throws Exception {
    // プロジェクトディレクトリ下のsrcフォルダ
    File srcFolder = new File(project.getFile(SRC_FOLDER).getLocation().toString());
    // プロジェクトディレクトリ下のoutputフォルダ
    File outFolder = new File(project.getFile(OUT_FOLDER).getLocation().toString());
    // Output is wiped and recreated on every build, so files from earlier builds never get into
    // the new archive.
    if (outFolder.exists()) {
      // 出力フォルダ削除
      CommonApi.deleteFolder(outFolder);
    }
    // 出力フォルダ作成
    outFolder.mkdir();
    
    // テンポラリディレクトリ下の作業srcフォルダ
    File workFolder = new File(tmpFolder.getAbsolutePath() + File.separator + SRC_FOLDER);
    // 作業srcフォルダ作成
    if (!workFolder.exists()) {
      workFolder.mkdir();
    }
    
    // コンソール出力
    out.setActivateOnWrite(true);
    
    // Component .utx, .vut and version.ht files are copied before the project sources, so a
    // project file with the same name replaces the component copy.
    copyComponentFiles(tmpFolder, workFolder);

    // 該当プロジェクトのソースフォルダ下のファイル取得
    File[] srcFiles = CommonApi.getFileList(srcFolder);

    // ソースフォルダから読み込んで種別毎に確認、種別に応じて処理対象を切り替える
    WorkType workType = checkAndCopyWorkFile(srcFiles, workFolder, outFolder);
    
      // 処理件数の設定
      monitor.beginTask(
          "iHMI Build",
          workType.totalWork);

      // 種別ごとに一括で変換
      // shtmにコンバート
      convertIhmiTag(workFolder, tmpFolder, IhmiType.ISHTM, IhmiType.SHTM, monitor);
      // 言語処理
      convertLanguage(workFolder, tmpFolder, outFolder, IhmiType.SHTM, OutType.STM, workType.languages, monitor);
      // Language files (.lxml) need no tag conversion and are localized straight from the source
      // copies into .xml outputs.
      convertLanguage(workFolder, tmpFolder, outFolder, IhmiType.LXML, OutType.XML, workType.languages, monitor);
      
      // hhtmにコンバート
      convertIhmiTag(workFolder, tmpFolder, IhmiType.IHTML, IhmiType.HHTM, monitor);
      // 言語処理
      convertLanguage(workFolder, tmpFolder, outFolder, IhmiType.HHTM, OutType.HTM, workType.languages, monitor);
      
      // Closes the task opened with totalWork as its size; the ticks reported by the conversion
      // steps are not checked against that count.
      monitor.done();
  
      out.println("*** ihmi build finished. ***");
  }
  
  /**
   * 言語の組み込み処理
   * @param workFolder     作業フォルダ
   * @param tmpFolder      テンポラリフォルダ
   * @param outFolder      出力フォルダ
   * @param baseExt        変換元の拡張子
   * @param destExt        変換後の拡張子
   * @param languages      処理対象の言語種別
   * @param monitor        進捗モニタの表示を更新
   * @throws Exception     言語文言組み込み処理に失敗した場合に発生
   */
  private void convertLanguage(File workFolder, File tmpFolder, File outFolder, 
      String baseExt, String destExt, String[] languages,
      IProgressMonitor monitor) throws Exception {
      // 変換対象のソースや資材リストを取得
      CommonApi.ExtFilter flt = new CommonApi.ExtFilter(baseExt);
      // Only the top level of the work folder is scanned for files whose names match the filter
      // extension.
      String[] targetFileList = workFolder.list(flt);
      if (targetFileList.length == 0) {
          return;
      }

      // Printed only when there is at least one file to process, because an empty list returns
      // above.
      out.println("file created");
      
      // 言語文言組み込みインスタンス生成
      LocalizeHtm localizeHtm = new LocalizeHtm(workFolder.getAbsolutePath(), this.err);

      // 対象ファイルリストをループして処理
      for (int i = 0; i < targetFileList.length; i++) {
        out.print("  -- [");
        // 言語配列の数だけ処理
        for (int j = 0; j < languages.length; j++) {
          File inFile = new File(workFolder.getAbsolutePath() + File.separator
              + targetFileList[i]);

          // The extension is matched case-insensitively and replaced by language plus output
          // extension, e.g. main.SHTM with language eg gives maineg.stm.
          String outFileName = Pattern
              .compile(Pattern.quote(baseExt) + "$", Pattern.CASE_INSENSITIVE)
              .matcher(inFile.getName())
              .replaceAll(languages[j] + destExt);

          // Prints the outputs of one source file as a comma list, e.g. "-- [maineg.stm,
          // mainkn.stm]".
          if (j != 0) {
            out.print(", ");
          }
          out.print(outFileName);

          // 組み込み処理を実行
          localizeHtm.run(inFile,
              outFolder.getAbsolutePath() + File.separator + outFileName,
              languages[j]);
          
          // One tick per source file and language, so three shtm files with two languages give six
          // ticks.
          monitor.worked(1);
        }
        
        // Any exception from checkErrors reaches execBuild's caller, so KarelBuilder and zipping
        // are skipped for this build.
        out.println("]");
      }
      // エラーがある場合、Exceptionが発生します。
      localizeHtm.checkErrors();
  }

  /**
   * 全ソースファイルのiHMIタグ→HTMLタグ変換処理
   * @param workFolder     作業フォルダ
   * @param tmpFolder      テンポラリフォルダ
   * @param baseExt        評価に使用するファイルの拡張子
   * @param destExt        変換後の拡張子
   * @param monitor        進捗モニタの表示を更新
   * @throws Exception     変換時のファイルIO、変換ロジックに問題がある場合発生
   */
  private void convertIhmiTag(File workFolder, File tmpFolder,
      String baseExt, String destExt,
      IProgressMonitor monitor) throws Exception {

    // 変換対象のソースや資材リストを取得
    CommonApi.ExtFilter flt = new CommonApi.ExtFilter(baseExt);
    String[] targetFileList = workFolder.list(flt);
    // Only the work folder is searched for includes, which is why components and sources are both
    // copied into it first.
    String[] includePath = { workFolder.getAbsolutePath() };

    if (targetFileList.length == 0) {
      return;
    }

    out.println("convert ihmi tag to html tag ");

    // htmlタグに変換するインスタンスを生成
    EmbedUifComponents embeduifcomponents = new EmbedUifComponents(includePath, this.err);

    // 対象ファイルリストをループして処理
    for (int i = 0; i < targetFileList.length; i++) {
      // The converted file stays in the work folder with its new extension, e.g. top.ishtm becomes
      // top.shtm, so the following convertLanguage pass picks it up.
      String destFileName = Pattern
          .compile(Pattern.quote(baseExt) + "$", Pattern.CASE_INSENSITIVE)
          .matcher(targetFileList[i])
          .replaceAll(destExt);
      File inFile = new File(workFolder.getAbsolutePath() + File.separator
          + targetFileList[i]);
      // 変換処理実行
      embeduifcomponents.run(inFile, workFolder.getAbsolutePath() + File.separator
          + destFileName);

      out.println("  -- [" + targetFileList[i] + "]");

      // One tick per converted source file.
      monitor.worked(1);
    }

    // エラーがある場合、Exceptionが発生します。
    embeduifcomponents.checkErrors();
  }

  /**
   * ソースファイルを種別ごとに振り分けてコピーする
   * @param srcFiles       ソースフォルダ内のファイルリスト
   * @param tmpFolder      作業フォルダ
   * @param outFolder      アウトプットフォルダ
   * @return               処理対象言語と作業件数
   */
  private WorkType checkAndCopyWorkFile(File[] srcFiles,
      File tmpFolder, File outFolder) throws IOException {

      // 作業フォルダへコピーするファイルの拡張子
      final String[] chkExt = { IhmiType.HHTM, IhmiType.IHTML, IhmiType.ISHTM, IhmiType.LXML, IhmiType.SHTM, IhmiType.UTX, IhmiType.VUT };
      // eg and kn are always built; each .utx file in the project sources can add another code,
      // and duplicates are skipped.
      List<String> languages = new ArrayList<String>(Arrays.asList("eg", "kn"));

      WorkType workType = new WorkType();
      // 作業件数の計算用
      workType.totalWork = 0;

      // 処理対象ファイルループ
      for (int i = 0; i < srcFiles.length; i++) {
        // Files that match none of the extensions below are copied unchanged into output and end
        // up in the archive.
        File destFolder = outFolder;
  
        // Lowercased once here, so the extension matching below and the language code are
        // case-insensitive.
        String fileName = srcFiles[i].getName().toLowerCase();
        for (int j = 0; j < chkExt.length; j++) {
          // The order of chkExt matters: a .ishtm name also ends with .shtm, but ISHTM is tested
          // first, so it is treated as an iHMI tag source.
          if (fileName.endsWith(chkExt[j])) {
            
            destFolder = tmpFolder;
            // 言語定義ファイルの場合
            if (chkExt[j] == IhmiType.UTX) {
              // 拡張子を除去し末尾2文字を言語として抜き出し
              // 例: eg.utx → eg
              String lang = fileName.replace(IhmiType.UTX, "");
              // Takes the last two characters before .utx, e.g. menujp.utx gives jp. A name with
              // fewer than two characters before .utx makes substring throw, and build logs that.
              lang = lang.substring(lang.length() - 2, lang.length());

              if (!languages.contains(lang)) {
                languages.add(lang);
              }
            } else if (fileName.endsWith(IhmiType.VUT)) {
              // vutファイルの時は処理対象外
              break;
            } else {
              // 許可対象拡張子の場合、処理対象件数増加
              workType.totalWork++;
            }
            // Each file is matched to at most one extension; hhtm, ihtml, ishtm, lxml and shtm
            // files each add one to totalWork.
            break;
          }
          // バージョンファイルの場合
          else if (fileName.equals(LocalizeHtm.VERSION_FILE)) {
            // version.ht goes to the work folder rather than output, like the component copy of
            // it, and is not counted as work.
            destFolder = tmpFolder;
            break;
          }
        }
  
      // 振り分け先フォルダへコピー
      Files.copy(srcFiles[i].toPath(),
          Paths.get(destFolder.getAbsolutePath() + File.separator
              + srcFiles[i].getName()),
          StandardCopyOption.REPLACE_EXISTING);
    }
  
      // eg and kn always come first, followed by utx languages in the order the source list gives.
      workType.languages = languages.toArray(new String[languages
          .size()]);
      
      return workType;
  }

  /**
   * componentファイルのコピー処理
   * @param tmpFolder         テンポラリフォルダ
   * @param workFolder        作業フォルダ
   * @throws IOException
   */
  private void copyComponentFiles(File tmpFolder, File workFolder)
      throws IOException {
    // Reads the files extracted from the component zip; only language, vut and version files are
    // needed in the work folder.
    File[] ihmiFiles = CommonApi.getFileList(tmpFolder);
    
    for (int i = 0; i < ihmiFiles.length; i++) {
      String fileName = ihmiFiles[i].getName().toLowerCase();
      // 言語定義ファイルの場合
      if (fileName.endsWith(IhmiType.UTX)
          || fileName.endsWith(IhmiType.VUT)) {
        // Copied without REPLACE_EXISTING; the work folder is new in this build's temp folder, so
        // no target exists yet.
        Files.copy(ihmiFiles[i].toPath(),
            Paths.get(workFolder.getAbsolutePath() + File.separator
                + ihmiFiles[i].getName()));
      } else if (fileName.equals(LocalizeHtm.VERSION_FILE)) {
        Files.copy(ihmiFiles[i].toPath(),
            Paths.get(workFolder.getAbsolutePath() + File.separator
                + ihmiFiles[i].getName()));
      }
    }
  }

}
