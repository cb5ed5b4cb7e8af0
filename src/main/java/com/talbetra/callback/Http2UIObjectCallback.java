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
		// A read error is passed on, so the request reports it as a failure (code -1), not the
		// part read so far as a success.
		try {
			while ((len = ins.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Decoded with the platform default charset.
		return bos.toString();
	}

}
