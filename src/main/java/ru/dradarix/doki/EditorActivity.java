/*
 * Edits one stored document as styled text. It loads the document on a single background thread
 * and writes it back through DocumentStore after a debounced autosave. Each edit marks the content
 * dirty, bumps a generation counter and restarts a timer. saveAsync copies the text into an
 * immutable SpannedString on the UI thread and hands that copy to the worker, which clears the
 * dirty flag only if no newer edit arrived. Export, print and share follow the same split:
 * snapshot on the UI thread, file work on the executor, results and errors posted back to the UI.
 */
package ru.dradarix.doki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EditorActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the DOCX picker's result from the PDF
     * picker's.
     */
    private static final int REQUEST_DOCX = 201;
    private static final int REQUEST_PDF = 202;
    private DocumentStore store;
    private DocumentStore.DocMeta meta;
    private ThemePalette palette;
    private EditText editor;
    private TextView titleView;
    private TextView status;
    /**
     * Starts true and is cleared only after load puts the text in the editor. While it is true,
     * text changes are not marked dirty and saveAsync returns early, and it stays true after a
     * failed load.
     */
    private boolean loading = true;
    /**
     * Set by markDirty and cleared only in UI-thread callbacks after a save whose generation still
     * matches.
     */
    private volatile boolean contentDirty = false;
    /**
     * Counts edits. A save records the value it started with and clears contentDirty only if the
     * value is unchanged when the save finishes.
     */
    private long editGeneration = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs loads, saves and exports in submission order, so a save queued before
     * an export finishes first and two tasks never write the cache file export.pdf at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance, so removeCallbacks cancels every pending post of it before a new
     * one is queued.
     */
    private final Runnable autosave = this::saveAsync;
    /**
     * Text captured when the PDF picker opens; onActivityResult falls back to the current text if
     * it is null.
     */
    private SpannedString pendingPdf;
    /**
     * Shared by the size and font buttons; each press of either one advances it.
     */
    private int sizeStep=0;

    /**
     * A missing or unknown docId finishes the activity before any view is built.
     */
    @Override public void onCreate(Bundle b){
        super.onCreate(b); palette = ThemePalette.get(this); store=new DocumentStore(this);
        meta=store.find(getIntent().getStringExtra("docId")); if(meta==null){finish();return;} build(); load(); }
    private void build(){
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(palette.bg);
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.HORIZONTAL);top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this,8),Ui.dp(this,7),Ui.dp(this,10),Ui.dp(this,7));top.setBackgroundColor(palette.blueDark);
        // Back queues a save before finishing. The executor still runs it, because onDestroy only
        // calls shutdown, which lets queued tasks complete.
        Button back=small("‹");back.setOnClickListener(v->{saveAsync();finish();});top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,46)));
        LinearLayout title=new LinearLayout(this);title.setOrientation(LinearLayout.VERTICAL);
        titleView=Ui.text(this,palette,meta.title,17,true);titleView.setTextColor(Color.WHITE);titleView.setSingleLine(true);titleView.setOnClickListener(v->rename());title.addView(titleView);
        status=Ui.text(this,palette,"Открываем…",11,false);status.setTextColor(Color.parseColor("#CDE0FF"));title.addView(status);
        top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        Button save=small("Сохранить");save.setOnClickListener(v->saveAsync());top.addView(save,new LinearLayout.LayoutParams(Ui.dp(this,94),Ui.dp(this,46)));root.addView(top);
        HorizontalScrollView cs=new HorizontalScrollView(this);cs.setHorizontalScrollBarEnabled(false);
        LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.HORIZONTAL);actions.setPadding(Ui.dp(this,8),Ui.dp(this,7),Ui.dp(this,8),Ui.dp(this,7));actions.setBackgroundColor(palette.surface);
        addAction(actions,"Сохранить как",v->createDocx());addAction(actions,"PDF",v->createPdf());addAction(actions,"Печать",v->print());addAction(actions,"Поделиться",v->share());addAction(actions,"О документе",v->info());cs.addView(actions);root.addView(cs);
        HorizontalScrollView ts=new HorizontalScrollView(this);ts.setHorizontalScrollBarEnabled(false);
        LinearLayout tools=new LinearLayout(this);tools.setOrientation(LinearLayout.HORIZONTAL);tools.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,7));tools.setBackgroundColor(palette.surfaceAlt);
        addTool(tools,"B",v->style(new StyleSpan(Typeface.BOLD)));addTool(tools,"I",v->style(new StyleSpan(Typeface.ITALIC)));addTool(tools,"U",v->style(new UnderlineSpan()));
        // Both buttons read and advance sizeStep. From 0, a size press applies 12 and leaves 1; a
        // font press then picks sans (1 is odd) and leaves 2; the next size press applies 18.
        addTool(tools,"12/14/18",v->{int[] s={12,14,18};style(new AbsoluteSizeSpan(s[sizeStep++%3],true));});addTool(tools,"Шрифт",v->style(new TypefaceSpan(sizeStep++%2==0?"serif":"sans")));
        addTool(tools,"≡←",v->align(Layout.Alignment.ALIGN_NORMAL));addTool(tools,"≡↔",v->align(Layout.Alignment.ALIGN_CENTER));addTool(tools,"→≡",v->align(Layout.Alignment.ALIGN_OPPOSITE));
        addTool(tools,"• список",v->prefix("• "));addTool(tools,"1. список",v->prefix("1. "));addTool(tools,"Таблица 2×2",v->insertTable());ts.addView(tools);root.addView(ts);
        editor=new EditText(this);editor.setTextColor(palette.text);editor.setHintTextColor(palette.muted);editor.setTextSize(16);editor.setGravity(Gravity.TOP|Gravity.START);
        editor.setPadding(Ui.dp(this,22),Ui.dp(this,22),Ui.dp(this,22),Ui.dp(this,80));editor.setBackgroundColor(palette.surface);editor.setLineSpacing(Ui.dp(this,3),1.15f);
        editor.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);editor.setSelectAllOnFocus(false);editor.setHorizontallyScrolling(false);
        // Every change after loading restarts the 1500 ms autosave timer, so steady typing
        // postpones the save until the user pauses.
        editor.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){if(!loading)markDirty(1500);}@Override public void afterTextChanged(Editable e){}});
        root.addView(editor,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);Ui.applySystemInsets(this,palette,root,top,editor);
    }
    private Button small(String text){Button b=new Button(this);b.setAllCaps(false);b.setText(text);b.setTextSize(13);b.setTextColor(Color.WHITE);b.setBackgroundColor(Color.TRANSPARENT);b.setStateListAnimator(null);return b;}
    private void addAction(LinearLayout row,String text,View.OnClickListener listener){Button b=Ui.button(this,palette,text,false);b.setOnClickListener(listener);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,Ui.dp(this,44));p.rightMargin=Ui.dp(this,7);row.addView(b,p);}
    private void addTool(LinearLayout row,String text,View.OnClickListener listener){Button b=Ui.button(this,palette,text,false);b.setMinWidth(Ui.dp(this,48));b.setOnClickListener(listener);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,Ui.dp(this,42));p.rightMargin=Ui.dp(this,6);row.addView(b,p);}
    /**
     * The text is set before loading is cleared, so that setText does not fire markDirty. On
     * failure, loading stays true and error reports the exception.
     */
    private void load(){io.execute(()->{try{CharSequence text=store.open(meta);runOnUiThread(()->{editor.setText(text);editor.setSelection(0);loading=false;status.setText("Зашифровано на устройстве");if(meta.complex)new AlertDialog.Builder(this).setTitle("Сложный DOCX").setMessage(meta.warning).setPositiveButton("Понятно",null).show();});}catch(Exception e){error(e);}});}
    /**
     * A caret with no selection is rejected. The span is exclusive at both ends, so text typed
     * right before or after the styled range does not take the style.
     */
    private void style(Object span){int a=editor.getSelectionStart(),b=editor.getSelectionEnd();if(a<0||b<=a){Toast.makeText(this,"Сначала выделите текст",Toast.LENGTH_SHORT).show();return;}editor.getText().setSpan(span,a,b,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);markDirty(800);}
    /**
     * Widens the range to whole lines. For "ab\ncd" with the cursor at 4, the span covers 3 to 5,
     * which is "cd". On an empty line the span is inclusive, so it takes the text typed there.
     */
    private void align(Layout.Alignment alignment){int a=Math.max(0,editor.getSelectionStart()),b=Math.max(a,editor.getSelectionEnd());Editable t=editor.getText();while(a>0&&t.charAt(a-1)!='\n')a--;while(b<t.length()&&t.charAt(b)!='\n')b++;t.setSpan(new AlignmentSpan.Standard(alignment),a,b,a==b?Spanned.SPAN_INCLUSIVE_INCLUSIVE:Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);markDirty(800);}
    /**
     * The prefix goes at the start of the caret's line: with the caret at 4 in "ab\ncd", it is
     * inserted at 3. The insertion fires the TextWatcher, which marks the document dirty and posts
     * autosave at 1500 ms. The extra 800 ms post runs first, and saveAsync's removeCallbacks then
     * drops the later one.
     */
    private void prefix(String p){int a=Math.max(0,editor.getSelectionStart());Editable t=editor.getText();while(a>0&&t.charAt(a-1)!='\n')a--;t.insert(a,p);handler.postDelayed(autosave,800);}
    /**
     * Inserts two tab-separated rows at the caret rather than at line start; saving follows the
     * same TextWatcher and 800 ms path as prefix.
     */
    private void insertTable(){int a=Math.max(0,editor.getSelectionStart());editor.getText().insert(a,"Поле 1\tЗначение 1\nПоле 2\tЗначение 2\n");handler.postDelayed(autosave,800);}
    /**
     * An immutable copy of the text and its spans, so the worker thread reads a fixed state while
     * the user keeps editing.
     */
    private SpannedString snapshot(){return new SpannedString(editor.getText());}
    /**
     * Cancels pending autosave posts so that one save covers them. Example: a save starts at
     * generation 5, then the user types (generation 6). When the save ends, contentDirty stays
     * true, and the autosave posted by that edit saves again.
     */
    private void saveAsync(){if(loading||!contentDirty)return;handler.removeCallbacks(autosave);SpannedString snapshot=snapshot();long generation=editGeneration;status.setText("Сохраняем…");io.execute(()->{try{store.save(meta,snapshot);runOnUiThread(()->{if(editGeneration==generation)contentDirty=false;status.setText("Зашифровано на устройстве");});}catch(Exception e){error(e);}});}
    /**
     * Each call restarts the timer, so only the last of a burst of edits triggers the save.
     */
    private void markDirty(long delay){contentDirty=true;editGeneration++;status.setText("Черновик изменён");handler.removeCallbacks(autosave);handler.postDelayed(autosave,delay);}
    /**
     * The title shown is read back from meta.title after store.rename, not taken from the input.
     */
    private void rename(){EditText input=Ui.input(this,palette,"Название");input.setText(meta.title);input.selectAll();new AlertDialog.Builder(this).setTitle("Название документа").setView(input).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",(d,w)->{store.rename(meta,input.getText().toString());titleView.setText(meta.title);}).show();}
    /**
     * The picker result arrives in onActivityResult under REQUEST_DOCX; the suggested name passes
     * the title through safe.
     */
    private void createDocx(){Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");i.putExtra(Intent.EXTRA_TITLE,safe(meta.title)+".docx");startActivityForResult(i,REQUEST_DOCX);}
    /**
     * The text is captured now, so the PDF holds what was on screen when the picker opened, not
     * edits made later.
     */
    private void createPdf(){pendingPdf=snapshot();Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/pdf");i.putExtra(Intent.EXTRA_TITLE,safe(meta.title)+".pdf");startActivityForResult(i,REQUEST_PDF);}
    /**
     * A cancelled picker or missing URI does nothing. copyTo reads the stored document, so unsaved
     * edits are written to the store first; an edit made meanwhile keeps the document dirty.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(res!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();if(req==REQUEST_DOCX){SpannedString snapshot=snapshot();boolean save=contentDirty;long generation=editGeneration;io.execute(()->{try{if(save)store.save(meta,snapshot);try(OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new IllegalStateException("Не удалось открыть выбранный файл");store.copyTo(meta,out);}runOnUiThread(()->{if(save&&editGeneration==generation)contentDirty=false;Toast.makeText(this,"DOCX сохранён",Toast.LENGTH_SHORT).show();});}catch(Exception ex){error(ex);}});return;}
      // The PDF is rendered into cache/export.pdf and then copied to the chosen URI. The finally
      // block deletes the temporary file whether or not the copy succeeds.
      if(req==REQUEST_PDF){SpannedString snapshot=pendingPdf!=null?pendingPdf:snapshot();io.execute(()->{try{File temp=new File(getCacheDir(),"export.pdf");PdfExporter.export(snapshot,temp);try{try(InputStream in=new FileInputStream(temp);OutputStream out=getContentResolver().openOutputStream(uri)){copy(in,out);}}finally{temp.delete();}runOnUiThread(()->Toast.makeText(this,"PDF сохранён",Toast.LENGTH_SHORT).show());}catch(Exception ex){error(ex);}});}
    }
    /**
     * Renders the current text to a PDF under cache/share on the worker, then starts the system
     * print job on the UI thread with an adapter over that file. Unlike share, it does not save to
     * the store first.
     */
    private void print(){SpannedString snapshot=snapshot();io.execute(()->{try{File pdf=shareFile(safe(meta.title)+"-print.pdf");PdfExporter.export(snapshot,pdf);runOnUiThread(()->{PrintManager manager=(PrintManager)getSystemService(PRINT_SERVICE);manager.print(meta.title,new PdfPrintAdapter(pdf,meta.title),null);});}catch(Exception ex){error(ex);}});}
    /**
     * Unsaved edits are stored before copying, so the shared file holds them; an edit made meanwhile
     * keeps the document dirty. The URI names the file written under cache/share, and the receiver
     * gets read permission for it.
     */
    private void share(){SpannedString snapshot=snapshot();boolean save=contentDirty;long generation=editGeneration;io.execute(()->{try{if(save)store.save(meta,snapshot);File out=shareFile(safe(meta.title)+".docx");try(OutputStream stream=new FileOutputStream(out)){store.copyTo(meta,stream);}Uri uri=Uri.parse("content://ru.dradarix.doki.files/share/"+Uri.encode(out.getName()));Intent intent=new Intent(Intent.ACTION_SEND);intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");intent.putExtra(Intent.EXTRA_STREAM,uri);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);runOnUiThread(()->{if(save&&editGeneration==generation)contentDirty=false;startActivity(Intent.createChooser(intent,"Отправить документ"));});}catch(Exception ex){error(ex);}});}
    /**
     * shareFile creates cache/share if it is missing and uses one name per title, so a later
     * export with the same title overwrites the file. info adds the DOCX warning only for complex
     * documents, and the template source only when the intent carries templateInfo.
     */
    private File shareFile(String name){File dir=new File(getCacheDir(),"share");dir.mkdirs();return new File(dir,name);}    private void info(){String text=meta.complex?"DOCX зашифрован и хранится только на этом устройстве. Он доступен без сети и не отправляется на сервер ДОКИ. Поддерживаются текст, абзацы, базовые шрифты, размер, жирный, курсив, подчёркивание и выравнивание.\n\n"+meta.warning:"DOCX зашифрован и хранится только на этом устройстве. Он доступен без сети и не отправляется на сервер ДОКИ. Поддерживаются текст, абзацы, базовые шрифты, размер, жирный, курсив, подчёркивание и выравнивание.";String source=getIntent().getStringExtra("templateInfo"); if(source!=null)text+="\n\nИсточник: "+source; new AlertDialog.Builder(this).setTitle(meta.title).setMessage(text).setPositiveButton("Закрыть",null).show();}
    /**
     * Every character outside Latin or Cyrillic letters, digits, ".", "_" and "-" becomes "_". For
     * example, "Договор №5" becomes "Договор__5". Only an empty title
     * gives the default name. copy reads until end of stream. error may be called from the worker
     * thread, so it posts to the UI.
     */
    private String safe(String s){String r=s.replaceAll("[^A-Za-zА-Яа-яЁё0-9._-]","_");return r.isEmpty()?"Документ":r;}    private static void copy(InputStream in,OutputStream out) throws Exception{byte[] b=new byte[16384];int n;while((n=in.read(b))>=0)out.write(b,0,n);}    private void error(Exception e){runOnUiThread(()->{status.setText("Ошибка сохранения");Toast.makeText(this,"Ошибка: "+e.getMessage(),Toast.LENGTH_LONG).show();});}
    /**
     * onPause saves only once loading is done and edits are pending. onDestroy cancels queued
     * autosave posts; shutdown does not cancel tasks already submitted, so a save queued by
     * onPause or back still runs.
     */
    @Override protected void onPause(){super.onPause();if(!loading&&contentDirty)saveAsync();}    @Override protected void onDestroy(){handler.removeCallbacks(autosave);io.shutdown();super.onDestroy();}
}
