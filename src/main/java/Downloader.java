/*
 * Fetches a URL over HTTP into a byte array on a background thread and reports status and
 * percentage to a DownloadListener. startDownload percent-encodes the URL with urlEncode, resets
 * progress and starts a thread whose run calls download. download opens the connection, adds
 * headers chosen by mode, rejects any response other than 200, and reads the body byte by byte
 * into data. getProgress can be polled while reading, and getText or getBytes decode data once the
 * listener has heard the end; mode is read once per download, so setMode must come before
 * startDownload.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 
 * 文件下载器处理类
 */
public class Downloader extends Thread{
	
	 /**
	  * 总共下载的字节数
	  */	 
	 private int bytesRead;
	 
	 
	 /**
	  * 文件下载数据存放地 
	  */
	 public byte[] data;  
	 
	 
	 /**
	  * 文件下载状态：空闲
	  */
	 public final static byte STATUS_IDLE = 0; 
	 
	 /**
	  * 文件下载状态：运行
	  */
	 public final static byte STATUS_RUNNING = 1; 
	 
	 /**
	  * 文件下载状态：完成
	  */
	 public final static byte STATUS_DONE = 2; 
	 
	 /**
	  * 文件下载状态：错误
	  */
	 public final static byte STATUS_ERROR = 3; 
	 
	 /**
	  * 错误码
	  */
	 public final static byte ERROR_CODE = 101; 
	 
	 /**
	  * 取消下载
	  */
	 private boolean cancelled;
	 
	 /**
	  * 下载监听器 
	  */
	 DownloadListener listener;
	 
	 /**
	  * 文件下载进度信息 
	  */
	 private int progress;
	 
	 /**
	  * 下载URL地址 
	  */
	 public String requestUrl;
	 
	 /**
	  * Chooses the extra request headers in download: 0, the default, sets X-Online-Host; 1 sets
	  * Connection, Content-Type and Accept_language; any other value adds none.
	  */
	 private int mode;
	 
	 public Downloader()
	 {
	     sessionMode=0;
	     sessionFlag=1;
	 }

     public final int sessionMode;

     public final int sessionFlag;
	 
	 /**
	  * Encoding failures are swallowed and leave requestUrl unchanged. The download then runs on a new
	  * thread wrapping this object.
	  */
	 public void startDownload(String url)
	 {
		
		 try
		  {
			 requestUrl=urlEncode(url); 
			 System.out.println(requestUrl);
		  }catch(Exception e)
		  {
			  
		  } 
		  // Reset on the caller's thread before the worker starts, so getProgress returns 0 at
		  // once rather than the previous download's value.
		  progress=0;
		 

		//下载在一个新的线程中运行 
		  new Thread(this).start(); 
	 }
	 
	 //下面要把str转成utf-8格式的编码
	 public static String urlEncode(String str) 
	  { 
	  // Each char is written as UTF-8: ASCII is appended unchanged, so spaces and '&' stay raw,
	  // and other chars become lowercase hex escapes. The loop ends at the first NUL char. E.g.
	  // U+4E2D becomes %e4%b8%ad.
	  char[] chars = new char[str.length()];
	  str.getChars(0, str.length(), chars, 0);
	  StringBuffer result = new StringBuffer(); 
	  for (int i = 0; (i < chars.length) && (chars[i] != 0); i++) { 
	   if (chars[i] < 128) 
	   { 
	    result.append(chars[i]); 
	   } 
	   else if (chars[i] < 0x800) 
	   { 
	    // Two-byte form: 0xc0 with the top five bits, then 0x80 with the low six; for U+00E9,
	    // 0xE9>>6 is 3, giving %c3, and 0xE9&0x3f is 0x29, giving %a9.
	    result.append("%").append(Integer.toHexString((0xc0 | chars[i] >> 0x6 & 0x1f))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] & 0x3f))); 
	   } 
	   else if (chars[i] < 0x10000) { 
	    result.append("%").append(Integer.toHexString((0xe0 | chars[i] >> 0xc & 0xf))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] >> 0x6 & 0x3f))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] & 0x3f))); 
	   } 
	   else if (chars[i] < 0x200000) 
	   { 
	    result.append("%").append(Integer.toHexString((0xf8 | chars[i] >> 0x12 & 0x7))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] >> 0xc & 0x3f))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] >> 0x6 & 0x3f))); 
	    result.append("%").append(Integer.toHexString((0x80 | chars[i] & 0x3f))); 
	   } 
	  } 
	  return result.toString(); 
	 }
	 
	 // Percent-encodes the ASCII characters of a query value other than letters and digits, such as
	 // ' ', '&', '=' and '|', which would end or split it; urlEncode then encodes the others.
	 public static String encodeValue(String str)
	 {
	  StringBuffer result = new StringBuffer();
	  for (int i = 0; i < str.length(); i++) {
	   char c = str.charAt(i);
	   // Below 16 a 0 is padded in so every escape has two hex digits: newline (10) gives %0a,
	   // space (32) gives %20; letters, digits and every char from 128 up are copied as they are.
	   if (c < 128 && !Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c))
	    result.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c));
	   else
	    result.append(c);
	  }
	  return result.toString();
	 }

	 public void setProgress(int read)
	 {
		 progress=read;
	 }
	 
	 public int getProgress()
	 {
		 return progress;
	 }
	  
	 public void run()
	 { 
	  //下面把真正的文件的下载在download()中进行
		 try
		 {  
		   download(requestUrl); 
		 }catch(IOException e)
		 {
		  
		 }
	 }
	 
	 
	 
	 public void download(String url) throws IOException
   {  
		 HttpConnection h = null;
		 InputStream in = null; 
	  //把状态关掉 
	  notifyListener(0,0); 
	  progress=0; 
	  try
	  {
		   h = (HttpConnection)Connector.open(url,Connector.READ_WRITE);
		   switch (mode) {
           case 0:
                h.setRequestProperty("X-Online-Host", "wap.gameportal.example:8080");
                break;
           case 1:
                h.setRequestProperty("Connection", "Close");
		        h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        h.setRequestProperty("Accept_language", "zh-cn");
                break;
           }
		   in = h.openInputStream();
		   int contentLength = (int)h.getLength(); //有时获取的长度为-1 
		   // With an unknown length the buffer is 1024 bytes and the loop stops once it is full,
		   // so only the first 1024 bytes of a longer body are kept.
		   if (contentLength==-1) contentLength=1024; 
		   data= new byte[contentLength];
		   int read=0, pos=0;
		   bytesRead=0; 
		   // The response code is checked before the body is read, so an empty body is checked too.
		   if (h.getResponseCode()!=200)
		   {
		    in.close();
		    h.close();
		    data=null; 
		    System.gc();
		    notifyListener(STATUS_ERROR,ERROR_CODE); 
		    return;
		   } 
		   while ((read = in.read()) != -1)
		   { 
		    bytesRead++;
		    data[pos++] = (byte)read;
		    if((pos >= contentLength) || (cancelled == true))
		    	break;
		    
		    // Integer percent, sent only when it changes: with contentLength 400 the listener gets
		    // (2,1) at byte 4, (2,2) at byte 8, and so on.
		    if(pos*100/contentLength != progress) 
		    {
		    	 progress=pos*100/contentLength;
			     notifyListener(2,pos*100/contentLength);//pos bai fen bi 
		    }
		   }
		    // Reached on every loop exit, including end of stream before contentLength, so the
		    // listener gets (2,100) and then (1,0) even for a short body.
		    progress=100;
		    notifyListener(2,progress);
		    notifyListener(1,0);
		    return;

	   } catch (Exception e) {
		    e.printStackTrace();
		    notifyListener(STATUS_ERROR,ERROR_CODE); 
		   
	   } finally {
		   
		   // The finally block also runs after the normal return above.
		   // A failed open was already reported by the catch above.
		   if(!(in == null)) in.close();   //in可能为null，不判断会抛空指针
		    
		    if(!(h == null)) h.close();
		    
		    System.gc(); 
	    } 
   } 
	 
	 public String getText()
	 {  
		  // Only the bytesRead bytes received are decoded, using the platform default charset, and
		  // the result is trimmed.
		  return (new String(GameData.copyBytes(data,0,bytesRead))).trim();
	 } 
	 
	 protected final void notifyListener(int s, int c) { 
		  if (listener!=null)
		   listener.onStatus(s,c); 
		 }
	 
	 public String getBytes()
	 {
		 // Unlike getText, decodes all of data, so when the length was unknown the zero bytes past
		 // bytesRead are included.
		 return new String(data);
	 }
	 
	 public void setMode(int newMode)
	 {
		 this.mode = newMode;
	 }
	 
	 public void setListener(DownloadListener listener)
	 {
		 this.listener = listener;
	 }
}
