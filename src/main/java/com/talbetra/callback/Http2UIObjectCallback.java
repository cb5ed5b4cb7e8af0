package com.talbetra.callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Http2UIObjectCallback
 * 
 */
public abstract class Http2UIObjectCallback<T> extends Http2UIBaseCallback<T> {
	
	/**
	 * [请勿失败]
	 */
	@Override
	public T onHttpSuccess(InputStream ins) {
		String response = convertStream2String(ins);
		return onHttpSuccess(response);
	}
	
	public abstract T onHttpSuccess(String response);
	
	protected String convertStream2String(InputStream ins) {
		// Reads in 2 MB chunks (1024 * 1024 * 2 bytes).
		final int max = 1024 * 1024 * 2;
		byte[] buffer = new byte[max];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// On a read error, whatever was buffered so far is still returned.
		try {
			while ((len = ins.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} catch (IOException e) {
		}
		// Decoded with the platform default charset.
		return bos.toString();
	}

}
