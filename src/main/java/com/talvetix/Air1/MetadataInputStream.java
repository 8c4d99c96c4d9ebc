/*
 * Wraps a stream that interleaves metadata blocks with audio: after every metaint audio bytes come
 * one length byte and then a block of that many 16-byte units. The read methods pass audio bytes
 * through and count down bytesToMetadata. When the count reaches zero, they parse the block, give
 * its name/value pairs to the listener, reset the count and retry the read. A negative metaint
 * turns parsing off.
 */
package com.talvetix.Air1;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MetadataInputStream extends InputStream
{
    private InputStream streamData = null;
	private final int metaint;
	private final IMetadataListener listener; 

	static final String TAG = MetadataInputStream.class.getName();
	static final String META_TITLE_TAG = "StreamTitle";
	/**
	 * Audio bytes left before the next metadata block; the constructor starts it at metaint.
	 */
	private int bytesToMetadata = -1;

	@Override
	public int read(byte[] b, int offset, int length) throws IOException
	{
		int result;
		if (metaint < 0)
			result = streamData.read(b, offset, length);
		else if (bytesToMetadata > 0)
		{
			// Caps the read so it never runs into the metadata block, e.g. 100 bytes left and
			// length 4096 reads at most 100.
			int toRead = Math.min(bytesToMetadata, length);
				result = streamData.read(b, offset, toRead);
				if (result >= 0)
				bytesToMetadata -= result;
		}
		else
		{
			readInstreamMetadata();
				// The block has been consumed and the count reset to metaint, so this call reads
				// audio again.
				result = read(b, offset, length);
		}
		return result;
	}

	public String toString()
	{
		return " BytesToMeta[" + bytesToMetadata + "] metaint[" + metaint + "]";
	}

	private void readInstreamMetadata() throws IOException
	{
		// Reset before reading, so the count is restored even when the block ends early at end of
		// stream.
		bytesToMetadata = metaint;
		int chunkLength = streamData.read();
		// A length byte of 0 means no metadata this time; -1 (end of stream) is skipped too.
		if (chunkLength > 0)
		{
			// Length is in 16-byte units, e.g. 3 becomes 48 bytes.
			chunkLength <<= 4;
			byte[] metadataBuffer = new byte[chunkLength];
			int bufPointer = 0;
			while (bufPointer < chunkLength)
			{
				int result = streamData.read(metadataBuffer, bufPointer, chunkLength - bufPointer);
				if (result < 0)
					return;
					bufPointer += result;
			}
			// Strips the zero padding that fills the block to a multiple of 16.
			while (chunkLength > 0 && metadataBuffer[chunkLength - 1] == 0)
				chunkLength--;
				String metadata = new String(metadataBuffer, 0, chunkLength, "UTF-8");
				Map<String,String> meta = new HashMap<String,String>();
				// Parses name='value'; pairs, e.g. StreamTitle='A';StreamUrl=''; gives two
				// entries; parsing stops at the first incomplete pair.
				while (metadata.length() > 0)
				{
					int i = metadata.indexOf("='");
				if (i < 0)
					break;
				String mdName = metadata.substring(0, i);
				metadata = metadata.substring(i + 2);
				i = metadata.indexOf("';");
				if (i < 0)
					break;
				String mdValue = metadata.substring(0, i);
				metadata = metadata.substring(i + 2);
				meta.put(mdName, mdValue);
			}
			if (meta.isEmpty())
				throw new IOException("No tags in non-empty meta");
			// Null when the block has no StreamTitle key.
			String title = meta.get(META_TITLE_TAG);
			listener.metadataReceived(title, meta);
		}
	}

	@Override
	public int read() throws IOException
	{
		int result;
		if (metaint < 0)
			result = streamData.read();
		else if (bytesToMetadata > 0)
		{
			result = streamData.read();
			if (result >= 0)
				bytesToMetadata--;
		}
		else
		{
			readInstreamMetadata();
			result = read();
		}
		return result;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	MetadataInputStream(InputStream stream, IMetadataListener listener, int metaint) throws IOException
	{
		this.listener = listener;
		streamData = stream;
		this.metaint = metaint;
		bytesToMetadata = this.metaint;
	}

	@Override
	public void close() throws IOException
	{
		if(streamData != null)
			streamData.close();
	}
}
