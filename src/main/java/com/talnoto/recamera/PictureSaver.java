package com.talnoto.recamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Guardador y almacenador de imágenes.
 * Puede guardar y detiene para guardar capturas en un buffer previo.
 */
public final class PictureSaver {
	/**
	 * Ends with a separator so a file name can be appended directly.
	 */
	private final String directoryPath;
	int jpegQuality;
	
	/** Ruta del último fichero generado. **/ 
	String lastPath;
	
	/** Tarea de guardado desde buffer. **/
	BufferedSaveTask bufferedTask;
	
	/** Notifica al actualizar el número de fotos por salvar. **/
	PendingCountListener listener;
	
	/** Contador de salvado. **/
	int pendingSaves;
	
	long timestamp;
	
	public PictureSaver() 
	{
		// Pictures/Recamera in public external storage, created if absent.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Recamera");
    	if (!dir.exists())
    		dir.mkdirs();
    	
    	directoryPath = dir.getPath() + File.separator;
    	jpegQuality = 95;
	}
	
	/**
	 * Fichero de destino para el timestamp indicado.
	 */
	private File fileFor(long timestamp)
	{
		// Also records lastPath. Example: timestamp 1234 gives Recamera/1234.jpg; equal timestamps
		// overwrite the same file.
		lastPath = directoryPath + timestamp + ".jpg";
		
		return new File(lastPath);
	}
	
	/**
	 * Single frame save.
	 */
	private void writeFile(byte[] data, int offset, int length, long timestamp) throws IOException
	{
		FileOutputStream outputStream = null;
		File file = fileFor(timestamp);

		// A file that cannot be opened is skipped silently; write errors still propagate as
		// IOException.
		try 
		{
			outputStream = new FileOutputStream(file); 
			outputStream.write(data, offset, length);
		} 
		catch (FileNotFoundException e) 
		{
			// Se ignora si no se puede crear el fichero
		} 
		finally 
		{
			if (outputStream != null)
				outputStream.close();
		}
	}
	
	public final void saveAsync(Context context, byte[] data, int length, int width, int height, int format, long timestamp)
	{
		// ya vuelco los datos, para evitar la condición de carrera
		SaveRequest request = new SaveRequest(this);
		// The request holds the caller's array, not a copy, so it must stay unchanged until the
		// save runs.
		request.data = data;
		request.offset = 0;
		request.length = length;
		request.width = width;
		request.height = height;
		request.format = format;
		request.timestamp = timestamp;
		new SaveTask(this, context).execute(request);
	}
	
	public final void saveFrame(byte[] data, int offset, int length, int width, int height, int format, long timestamp) throws IOException
	{
		// NV21 is compressed at jpegQuality and JPEG is written as is. Other formats are decoded
		// and recompressed at quality 100. Only the JPEG path uses offset and length.
		switch (format)
		{
			case ImageFormat.NV21:
				byte[] jpegData = encodeNv21ToJpeg(data, width, height);
				writeFile(jpegData, 0, jpegData.length, timestamp);
				break;
				
			case ImageFormat.JPEG:
				writeFile(data, offset, length, timestamp);
				break;
				
			default:
				// Se decodifica y se recomprime a JPEG
				Bitmap foto = BitmapFactory.decodeByteArray(data,0,data.length);								
				File outputFile = fileFor(timestamp); 
				FileOutputStream output;
				try 
				{
					output = new FileOutputStream(outputFile);										
					foto.compress(Bitmap.CompressFormat.JPEG, 100, output);
					output.close();
				} 
				catch (FileNotFoundException e) 
				{
					// Se ignora si no se puede crear el fichero
				} 
				catch (IOException e) 
				{
					// Write errors propagate, as in writeFile.
					throw e;
				}
				break;
		}
	}
	
	/**
	 * Comprime un frame NV21 a JPEG con la calidad configurada.
	 */
	public final byte[] encodeNv21ToJpeg(byte[] data, int width, int height)
	{
		YuvImage dataimage;
		
		// Null strides let YuvImage compute them from the width.
		dataimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dataimage.compressToJpeg(new Rect(0,0,width,height), jpegQuality, out);
		return out.toByteArray();
	}
}
