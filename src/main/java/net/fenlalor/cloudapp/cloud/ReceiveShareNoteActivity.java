package net.fenlalor.cloudapp.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.fenlalor.cloudapp.home.BaseActivity;

public class ReceiveShareNoteActivity extends BaseActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        handleAll(intent);
    }
	
	private void handleAll(Intent intent){
		String content = intent.getStringExtra(Intent.EXTRA_TEXT);
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if(uri != null){
			try {
				InputStream inputStream = getContentResolver().openInputStream(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private String inputStream2Byte(InputStream inputStream) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int rc = 0;
		while ((rc = inputStream.read(buff)) != -1) {
			bos.write(buff, 0, rc);
		}
		bos.close();
		return new String(bos.toByteArray(), "UTF-8");
	}
}
