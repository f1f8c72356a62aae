package ru.dradarix.doki;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The start: the stored documents, a new one, and DOCX and PDF opened from other apps. */
public final class MainActivity extends Activity {
    private static final int REQUEST_DOCX = 101;
    private static final int REQUEST_PDF = 102;
    /** One worker thread runs creates, imports and view copies in order, off the UI thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private DocumentStore store;
    private ThemePalette palette;
    private LinearLayout list;

    @Override public void onCreate(Bundle b){
        super.onCreate(b); palette=ThemePalette.get(this); store=new DocumentStore(this); DocumentStore.clearTransientCache(this);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(palette.bg);
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.VERTICAL);top.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,12));top.setBackgroundColor(palette.blueDark);
        TextView title=Ui.text(this,palette,"ДОКИ",20,true);title.setTextColor(Color.WHITE);top.addView(title);root.addView(top);
        LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.HORIZONTAL);actions.setGravity(Gravity.CENTER_VERTICAL);actions.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));actions.setBackgroundColor(palette.surface);
        addAction(actions,"Новый документ",true).setOnClickListener(v->create());addAction(actions,"Открыть DOCX",false).setOnClickListener(v->pick(DocumentStore.DOCX,REQUEST_DOCX));addAction(actions,"Открыть PDF",false).setOnClickListener(v->pick(DocumentStore.PDF,REQUEST_PDF));HorizontalScrollView bar=new HorizontalScrollView(this);bar.setHorizontalScrollBarEnabled(false);bar.setBackgroundColor(palette.surface);bar.addView(actions);root.addView(bar);
        ScrollView scroll=new ScrollView(this);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12));scroll.addView(list);
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);Ui.applySystemInsets(this,palette,root,top,scroll);
    }
    private Button addAction(LinearLayout row,String text,boolean primary){Button b=Ui.button(this,palette,text,primary);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,Ui.dp(this,44));p.rightMargin=Ui.dp(this,7);row.addView(b,p);return b;}
    /** The list is read again whenever the screen comes back, so edits and imports show. */
    @Override protected void onResume(){super.onResume();refresh();}
    private void refresh(){
        list.removeAllViews();List<DocumentStore.DocMeta> docs=store.list();
        if(docs.isEmpty()){TextView empty=Ui.text(this,palette,"Документов пока нет",15,false);empty.setTextColor(palette.muted);list.addView(empty);}
        for(DocumentStore.DocMeta doc:docs){LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,14),Ui.dp(this,10));item.setBackgroundColor(palette.surface);
            item.addView(Ui.text(this,palette,doc.title,16,true));TextView date=Ui.text(this,palette,(DocumentStore.PDF.equals(doc.contentType)?"PDF · ":"DOCX · ")+DateFormat.format("dd.MM.yyyy HH:mm",doc.updatedAt),12,false);date.setTextColor(palette.muted);item.addView(date);
            item.setOnClickListener(v->open(doc));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=Ui.dp(this,8);list.addView(item,p);}
    }
    private void create(){io.execute(()->{try{DocumentStore.DocMeta doc=store.createPlain("Новый документ","");runOnUiThread(()->open(doc));}catch(Exception e){error(e);}});}
    private void pick(String type,int request){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(type);startActivityForResult(i,request);}
    /** The picked file is imported under its own name without the extension, then opened. */
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(res!=RESULT_OK||data==null||data.getData()==null||(req!=REQUEST_DOCX&&req!=REQUEST_PDF))return;Uri uri=data.getData();String title=title(uri);
        io.execute(()->{try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IllegalStateException("Не удалось открыть выбранный файл");DocumentStore.DocMeta doc=req==REQUEST_PDF?store.importPdf(title,in):store.importDocx(title,in);runOnUiThread(()->{refresh();open(doc);});}catch(Exception e){error(e);}});}
    private String title(Uri uri){String name=uri.getLastPathSegment();try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst()&&c.getString(0)!=null)name=c.getString(0);}catch(Exception ignored){}
        if(name==null)return null;int dot=name.lastIndexOf('.');return dot>0?name.substring(0,dot):name;}
    /** A DOCX opens in the editor; a PDF is copied to cache/view and handed to a viewer through the provider. */
    private void open(DocumentStore.DocMeta doc){
        if(!DocumentStore.PDF.equals(doc.contentType)){startActivity(new Intent(this,EditorActivity.class).putExtra("docId",doc.id));return;}
        io.execute(()->{try{File file=store.materializeForView(doc);Intent view=new Intent(Intent.ACTION_VIEW);view.setDataAndType(Uri.parse("content://ru.dradarix.doki.files/view/"+Uri.encode(file.getName())),DocumentStore.PDF);view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            runOnUiThread(()->{try{startActivity(view);}catch(ActivityNotFoundException e){error(new IllegalStateException("Нет приложения для просмотра PDF"));}});}catch(Exception e){error(e);}});}
    private void error(Exception e){runOnUiThread(()->Toast.makeText(this,"Ошибка: "+e.getMessage(),Toast.LENGTH_LONG).show());}
    @Override protected void onDestroy(){io.shutdown();super.onDestroy();}
}
