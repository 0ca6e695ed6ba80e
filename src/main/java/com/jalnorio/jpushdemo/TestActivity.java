/*
 * Builds a two-entry list in code with no layout file. Tapping the first entry opens
 * AnswerListActivity, and any other entry shows a toast.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] list={"自测列表","未开发" };
        ListView lv=new ListView(this);
        ArrayAdapter<String> adpter=new ArrayAdapter<String>(this, android.R.layout.test_list_item, list);
        lv.setAdapter(adpter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    Intent i=new Intent(TestActivity.this,AnswerListActivity.class);
                    startActivity(i);
                }else{
                    showToast("未开发");
                }
            }
        });
        // Added with addContentView because setContentView is never called; the list fills the
        // window.
        this.addContentView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen.
        finish();
    }
    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

}
