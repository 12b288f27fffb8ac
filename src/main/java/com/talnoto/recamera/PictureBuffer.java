package com.talnoto.recamera;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Buffer circular de frames con capacidad para almacenar frames de acuerdo a la
 * memoria que sea posible dedicar al efecto. Cada buffer tiene una capacidad
 * suficiente como para almacenar un frame.
 */
public class PictureBuffer {
	/** Tamaño de cada buffer. **/
	private int frameSize;
	
	/** Array de buffers como heaps. **/
	BufferEntry [] entries;
	
	/** Candado de sincronización que protege el acceso a la lectura bloqueante. **/
	final Lock 	lock;
	
	/** Condición de espera para vaciar buffer. **/
	final Condition notEmpty;
	
	/** Índice de escritura. Debe ser volatil.  No importa que lea y se cambie por un push. **/
	volatile int writeIndex;

	/** Índice de lectura. Debe ser volatil. Revisar defectos de importancia en la lectura si fuera necesario.  **/
	volatile int readIndex;
	
	/** Contador de slots marcados como bloqueados. **/
	volatile int usedCount;
	
	
	
	/** Número de buffers disponibles de la última medición. **/
	private volatile int bufferCount;
	
	/** Fracción de la memoria disponible para consumir (0 .. 1). **/
	private final float memoryFraction;
	
	/** Almacenamiento de datos (HEAP o NIO). **/
	private final int storageType;
	
	/** Modo de uso del buffer. **/
	private final int 	bufferMode;
	
	/** Contexto para consultar la memoria disponible. **/
	private final Context context;
	
	/** Número de bits por pixel.  Para calcular el espacio a ocupar. **/
	private int		bitsPerPixel;
	
	/** Anchura de los frames. **/
	int		width;
	
	/** Formato de imagen de los frames. **/
	int 	format;
	
	/** Altura de los frames. **/
	int		height;
	
	/** 
	 * Constructor
	 */
	public PictureBuffer(Context context, int storageType, int mode, int width, int height, int format) 
	{
		// allocateBuffers runs last because it reads bufferMode and storageType, which would still
		// be 0 if it ran earlier.
		this.context = context;
		this.format = format;
		
		// Auto asignaciones
		resolveBitsPerPixel();
		this.width = width;
		this.height = height;
		
		// Memoria
		memoryFraction = 0.15f;
		
		this.storageType = storageType;
		bufferMode = mode;
		
		// Candado
		lock = new ReentrantLock();
		notEmpty = lock.newCondition();
		
    	allocateBuffers();
	}
	
	/**
	 * Permite determinar el tamaño de un buffer de acuerdo a detalles del hardware y formato.
	 */
	private static int bufferSize(int width, int height, int bitsPerPixel)
	{
		// Bytes per frame. Example: 640x480 NV21 at 12 bits per pixel gives 640*480*12/8 = 460800.
		return (width * height * bitsPerPixel / 8);
	}
	
	/**
	 * Calcula los bits por pixel del formato actual.
	 */
	private void resolveBitsPerPixel()
	{
		// ImageFormat.JPEG has no fixed bits per pixel, so 32 are reserved.
		if (format == ImageFormat.JPEG)
			// JPEG: se reservan 32 bits por pixel
			bitsPerPixel = 32;
		else
			bitsPerPixel = ImageFormat.getBitsPerPixel(format);			
	}
	
	/**
	 * Reserva espacio para los buffers situándolos en espera activa. 
	 */	
	private void allocateBuffers()
	{
		// Precondiciones - tengo que tener actividad
		if (context == null)
			return;
			
		// Reached only with a context; without one, entries keep their previous value (null the
		// first time) and addFrame ignores frames.
		frameSize = bufferSize(width, height, bitsPerPixel);
		// Determinación de la memoria disponible, en bytes
		// Reserva el tamaño necesario en bloques para almacenar las fotos
		int memory = 0;		
		int numBuffers = 0;		
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			memory = manager.getLargeMemoryClass() * 1024 * 1024;
		else
			memory = manager.getMemoryClass() * 1024 * 1024;
		
		// Budget is 15% of the heap limit, rounded down to whole frames. Example: 256 MB and
		// 460800-byte frames give 40265318 bytes, then 87 frames and 40089600 bytes. A zero frame
		// size throws ArithmeticException here.
		numBuffers = (int)(memory * memoryFraction);
		numBuffers = numBuffers / frameSize;
		numBuffers *= frameSize;
		bufferCount = numBuffers / frameSize;
		
		if (bufferMode != BufferMode.SINGLE_BUFFER)
		{
			// Asigna buffers compartiendo 'numBuffers' bytes 
			List<BufferEntry> llist = new ArrayList<BufferEntry>(bufferCount);

			// Implementación del espacio
			BufferEntry newEntry = null;
			FrameStorage storage = null; 
			BufferSlot slot = null;
			int allocated = 0;
			// Allocates one frame per pass. An OutOfMemoryError ends the loop, and the frames
			// already obtained are kept. Every slot starts locked, holding no unread frame.
			while (allocated < numBuffers)
			{
				try
				{
					if (storageType == StorageType.HEAP)
						storage = new HeapFrameStorage(this);
					else
						storage = new DirectFrameStorage(this);
					
					storage.allocate(frameSize);  //OutOfMemoryError!!!
					allocated += frameSize;		
					
					// Registra la entrada en el array 
					newEntry = new BufferEntry(this);
					newEntry.storage = storage;
					slot = new BufferSlot(this);
					newEntry.slot = slot;
					newEntry.slot.setLocked(true);
					llist.add(newEntry);
				}
				catch (java.lang.OutOfMemoryError err)
				{
					// Sin memoria: se queda con los buffers ya reservados
					break;
				}
			}
			if (llist.size() > 0)
			{
				entries = new BufferEntry[llist.size()];
				for (int bi = 0; bi < llist.size(); bi++)
					entries[bi] = llist.get(bi);
				llist.clear();
			}
			else
			{
				// Not even one frame could be allocated.
				throw new java.lang.OutOfMemoryError();
			}
		}
		else
		{
			// Cada entrada recibirá directamente el array de la foto
			entries = new BufferEntry[bufferCount];
			// Single-buffer entries get a one-byte placeholder, which addFrame replaces with the
			// caller's array instead of copying.
			for (int bi = 0; bi < entries.length; bi++)
			{
				entries[bi] = new BufferEntry(this);
				entries[bi].storage = new HeapFrameStorage(this);
				entries[bi].storage.allocate(1);
				entries[bi].slot = new BufferSlot(this);
				entries[bi].slot.setLocked(true);
			}
		}
		// Equal indices mean empty, so a new or rebuilt ring starts with nothing to read.
		readIndex = 0;
		writeIndex = 0;
	}
	
	/**
	 * Obtiene un frame del buffer bloquereando si es necesario. 
     *
     * @return Frame del buffer. 
	 */
	public final Frame waitForFrame() throws InterruptedException
	{
		// Espera el desbloqueo del buffer
		lock.lock();
		try 
		{
			// Waits under the lock until the read and write indices differ.
			while (readIndex == writeIndex)
				notEmpty.await();
			return pollFrame();
		} 
		finally 
		{
			lock.unlock();
		}
	}
	
	/**
	 * Stores at writeIndex, overwriting the oldest frame when full. At most entries.length - 1
	 * frames are readable, since equal indices mean empty.
	 */
	public final void addFrame(byte[] data, long timestamp)
	{
		// Si los parametros no estan bien no se hace nada
		if ((data == null) || (entries == null))
			return;
		
		BufferEntry entry = entries[writeIndex];
			
			// Frames larger than frameSize are rejected with OutOfMemoryError in both modes.
			if (data.length > frameSize)
				throw new java.lang.OutOfMemoryError();
			
			if (bufferMode == BufferMode.SINGLE_BUFFER)
				// Se guarda la referencia sin copiar
				((HeapFrameStorage)entry.storage).data = data; 
			else 
			{
				if (data.length > entry.storage.capacity())
				{
					throw new java.lang.OutOfMemoryError();
				}
				// Write data on internal buffer (que en este caso debe ser uno de los múltiples)
				entry.storage.write(data, data.length);
			}
			// Configuración del slot o creación de uno nuevo.
			BufferSlot slot = entry.slot == null ? new BufferSlot(this) : entry.slot;
			slot.length = data.length;
			slot.timestamp = timestamp;
			slot.setLocked(false);
			entry.slot = slot;
			
			// Avance del índice de escritura 
			writeIndex = (writeIndex + 1) % entries.length;
			// The write caught up with the read index. Advancing readIndex drops the oldest frame
			// so the ring does not look empty.
			if (writeIndex == readIndex)
			{
				// Buffer lleno: se descarta el frame más antiguo
				entries[readIndex].slot.setLocked(true);
				readIndex = (readIndex + 1) % entries.length;
			}
	}
	
	/**
	 * Reconfigura el buffer si está siendo utilizado.
	 * 
	 * @return si se ha reconstruido el buffer.
	 */
	public final boolean reconfigure(int w, int h, int fmt)
	{
		// Rebuilds only with no entries, an unallocated first storage or a different frame size.
		// Example: NV21 to YV12 at 640x480 (both 12 bits per pixel) keeps the buffers.
		boolean updated = false;
		
		// Solo se reserva de nuevo si no hay buffers o cambia el tamaño de frame
		// JPEG reserves 32 bits per pixel, as in resolveBitsPerPixel.
		int testframesize = bufferSize(w,h,fmt == ImageFormat.JPEG ? 32 : ImageFormat.getBitsPerPixel(fmt));

		if ((entries == null) || (entries.length <= 0) || (!entries[0].storage.isAllocated()) || (frameSize != testframesize))
		{
			try
			{
				width = w;
				height = h; 				
				format = fmt;
				resolveBitsPerPixel();
				allocateBuffers();
				updated = true;
			}
			catch (java.lang.OutOfMemoryError err)
			{
				throw new java.lang.OutOfMemoryError();
			}
		}
		
		// Devuelve si se ha reconstruido el buffer.
		return updated;
	}
	
	/**
	 * Saca el heap del tope
	 */
	public final Frame pollFrame()
	{
		// Returns null when empty. The frame shares the slot's array, so a later addFrame that
		// wraps onto this slot writes into it.
		Frame frame = null;
		
		if (readIndex != writeIndex)
		{
			frame = new Frame(this);

			frame.data = entries[readIndex].storage.array();
			frame.timestamp = entries[readIndex].slot.timestamp;
			frame.length = entries[readIndex].slot.length;
			
			entries[readIndex].slot.setLocked(true);
	    	if (readIndex != writeIndex)
	    	{
	    		readIndex = (readIndex + 1) % entries.length;		    		
	    	}
		}
		return frame;
	}
	
	/**
	 * Libera la memoria de los buffers dejándolos en un byte.
	 */
	public final void shrinkBuffers()
	{
		if (entries != null)
		{
			for (int e = 0;e < entries.length;e++)
			{
				// One-byte arrays keep storage non-null, so capacity() and toString() still work.
				entries[e].storage.allocate(1);
				entries[e].slot.setLocked(true);
			}
			System.gc();
		}
	}
	
    // Método toString
    @Override
    public String toString() 
    {
    	int totalsize = 0;
    	
    	if ((entries != null) && (entries.length > 0))
    	{
    		// Assumes every entry has the capacity of the first.
    		if (entries[0].storage.isAllocated())
    			totalsize += entries[0].storage.capacity() * entries.length;
    	}
    	
    	String datastr = "";
        if (entries != null)
        {
        	for (int e = 0;e < entries.length;e++)
        	{
        		BufferEntry entry = entries[e];
        		datastr += "[" + e + "//" + entry.slot + "//" + entry.storage.capacity() + "]";
        	}
        }
        return "PictureBuffer\n" +
        	   "Buffers total length: " + totalsize + " bytes (" + totalsize / 1024/1024 + " MB)\n" +
               "Buffer length/Num buffers: " + frameSize + " bytes (" + frameSize /1024/1024+ " MB) / " + (entries != null ? entries.length : 0) + "\n" +
               "First/Next: " + readIndex + " / " + writeIndex + "\n" + 
               "[BUFFERS]\n" + datastr;
    }

}
