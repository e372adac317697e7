/*
 * Opens zip, jar, gzip, bzip2 and tar archives, which may themselves be compressed, from a
 * DataSource. Each entry is indexed by normalized name in entryNames and entryTable. open uses a
 * random-access ZipFile for a zip or jar file on disk and otherwise hands the input stream to
 * openStream. openStream dispatches on the stream's class; for a plain stream it wraps the stream
 * once by file extension and recurses. Streaming zip and tar archives have every entry's bytes
 * copied to temporary sources at open time, while ZipFile entries and single-file gzip or bzip2
 * data are read later in getEntryStream under a shared handle from CompressedFile.
 */
package com.valsalia.archive;

import com.valsalia.global.SQLState;
import com.valsalia.global.NameMap;
import com.valsalia.storage.CompressedFile;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.MemorySource;
import com.valsalia.storage.OpenOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Class that can support tar file format, tar can be compress
 * by other algorithms.
 *
 * Tar和BZ2文件格式采用Reflect方式进行支持
 */
public class ArchiveReader extends ResourceBase
{
  /**
   * ZipFile or InputStream of the archive
   */
  Object stream; 

  /**
   * Files's file type
   */
  private int kind;
  /**
   * Values of kind, chosen in open and openStream; getEntryStream and findEntry switch on them and
   * throw for any other value.
   */
  private static final int KIND_ZIP = 1;
  private static final int KIND_GZIP = 2;
  private static final int KIND_TAR = 3;
  private static final int KIND_BZIP2 = 4;

  /**
   * Instances come only from open and openStream, which fill kind, stream and the entry tables.
   */
  private ArchiveReader()
  {
  }

  /**
   * Read compressed archive file.
   */
  public static ArchiveReader open(DataSource sou) throws SQLException
  {
    ArchiveReader cf;
    String fileFullName = sou.getName();

    try
    {
      // The extension match is case-insensitive, and only a FileSource yields a file that ZipFile
      // can open randomly, so a zip from any other source falls through to the streaming path.
      if((fileFullName.toUpperCase().endsWith(
          ".ZIP")
          ||
          fileFullName.toUpperCase().endsWith(
              ".JAR"))
              && sou instanceof FileSource
      )
      {
        // 对于Zip比较简单, 采用ZipFile对象比较直观
        cf = new ArchiveReader();
        cf.kind = KIND_ZIP;
        ZipFile zf = new ZipFile(((FileSource)sou).getFile());
        cf.stream = zf;
        // Entries are stored as raw ZipEntry objects keyed by normalized name; their bytes are not
        // read here but on demand in getEntryStream.
        Enumeration e = zf.entries();
        while(e.hasMoreElements())
        {
          ZipEntry ze = (ZipEntry)e.nextElement();
          String name = normalizeEntryName(ze.getName());
          cf.entryNames.add(name);
          cf.entryTable.put(name, ze);
        }
        return cf;
      }
      else
      {
        // Passing canRecursive true lets openStream wrap the plain stream once, chosen by
        // extension.
        return openStream(fileFullName, 
            sou.getInputStream(),
            sou.getOptions(), true);
      }
    }
    catch(IOException e)
    {
      // I/O failures, such as an unreadable zip, surface as an SQLException built by SQLState.
      throw SQLState.SQLException(null,e,393216);
    }

  }

  /**
   * @param canRecursive 是否可以把输入流再转移到Tar流或解Zip流上
   */
  protected static ArchiveReader openStream(String fileFullName, 
      InputStream is, OpenOptions op, boolean canRecursive) throws SQLException
  {
    ArchiveReader cf = new ArchiveReader();
    try
    {
      // Dispatch is by the stream's actual class first; a plain stream reaches the extension
      // branch, which wraps it and calls back with canRecursive false.
      if(is instanceof ZipInputStream)
      {
        cf.kind = KIND_ZIP;
        cf.stream = is;
        ZipInputStream zis = (ZipInputStream)is;
        ZipEntry ze;
        // A ZipInputStream reads only forward, so each non-directory entry's bytes are copied out
        // now while the stream sits on that entry; directories keep a null source.
        while( (ze = zis.getNextEntry()) != null)
        {
          String name = normalizeEntryName(ze.getName());
          ArchiveEntry ae = new ArchiveEntry(ze);
          cf.entryNames.add(name);
          cf.entryTable.put(name, ae);
          if(!ze.isDirectory())
            ae.source = readEntryData(zis, op);
        }
      }
      else if(is instanceof GZIPInputStream)
      {
        GZIPInputStream gis = (GZIPInputStream)is;

        // A .gz name that is not .tar.gz is one compressed file: data.csv.gz gives the single
        // entry data.csv, and the table value is the decompressed stream itself, read later in
        // getEntryStream. A name ending in .tgz fails the .GZ test and is read as tar.
        if(fileFullName.toUpperCase().endsWith(".GZ")
            && !fileFullName.toUpperCase().endsWith(".TAR.GZ")
        )
        {// single .gz file
          cf.kind = KIND_GZIP;
          cf.stream = gis;
          String name = fileFullName.substring(0, fileFullName.length() - 3);
          cf.entryNames.add(name);
          cf.entryTable.put(name, gis);
        }
        else
        {
          cf.kind = KIND_TAR;
          // 填充内部各种entry，在这里就把文件内容填充完整了
          InputStream is2 = cf.readTarEntries(gis, op);
          cf.stream = is2;
        }
      }
      else if(is.getClass().getName().equals("org.apache.tools.bzip2.CBZip2InputStream"))
      {
        // The same rule as gzip with a four-character suffix: data.csv.bz2 becomes the entry
        // data.csv. The class is matched by name because the decompressor is loaded by reflection.
        if(fileFullName.toUpperCase().endsWith(".BZ2")
            && !fileFullName.toUpperCase().endsWith(".TAR.BZ2")
         )
        {
          cf.kind = KIND_BZIP2;
          cf.stream = is;
          String name = fileFullName.substring(0, fileFullName.length() - 4);
          cf.entryNames.add(name);
          cf.entryTable.put(name, is);
        }
        else
        {
          cf.kind = KIND_TAR;
          // 填充内部各种entry，在这里就把文件内容填充完整了
          InputStream is2 = cf.readTarEntries(is, op);
          cf.stream = is2;
        }
      }
      else if(is.getClass().getName().equals("org.apache.tools.tar.TarInputStream"))
      {
        // A stream that is already a tar stream is indexed directly.
        cf.kind = KIND_TAR;
        cf.stream = cf.readTarEntries(is, op);
      }
      // Otherwise choose the stream type by the file extension
      else
      {
	    // On the second pass a freshly wrapped stream that still matches no known class gives null
	    // instead of being wrapped again.
	    if(!canRecursive)
	      return null;

        // Wrapping is tried in this order: zip or jar, then gz or tgz, then bz2; any other
        // extension is read as an uncompressed tar.
        if(fileFullName.toUpperCase().endsWith(".ZIP")
            || fileFullName.toUpperCase().endsWith(".JAR")
         )
        {
          return openStream(fileFullName, new ZipInputStream(is), op, false);
        }
        else if(fileFullName.toUpperCase().endsWith(".GZ")
            || fileFullName.toUpperCase().endsWith(".TGZ")
        )
        {
          return openStream(fileFullName, new GZIPInputStream(is), op, false);
        }
        else if(fileFullName.toUpperCase().endsWith(".BZ2"))
        {
          // 进行BZIP2头文件验证
          {
            // The two magic bytes are consumed here, so the decompressor receives the stream after
            // them; a mismatch throws an IOException that is reported below as an SQLException.
            char[] header = new char[]{'B', 'Z'};
            for(int k = 0; k< header.length; k++)
              if(is.read() != header[k])
                throw new IOException("Invalid bz2 file "+fileFullName);

            InputStream is2;
            try
            {
              // The decompressor is built by reflection; any failure, including a missing class,
              // becomes an SQLException with a download hint.
              is2 = (InputStream)Class.forName("org.apache.tools.bzip2.CBZip2InputStream")
              .getConstructor(new Class[]{inputStreamClass == null ? (inputStreamClass = classLiteral("java.io.InputStream")) : inputStreamClass}).newInstance(new Object[]{is});
            }catch (Exception e)
            {
              throw SQLState.SQLException(
                  "For BZ2 support, you should download http://www.vendor.example/test/tarbz2.jar package.",
                  393216);
            }
            return openStream(fileFullName, is2, op, false);
          }
        }

        {
          // Fallback for every extension not matched above.
          cf.kind = KIND_TAR;
          // 填充内部各种entry，在这里就把文件内容填充完整了
          InputStream is2 = cf.readTarEntries(is, op);
          cf.stream = is2;
        }
      }
    }
    catch(IOException e)
    {
      throw SQLState.SQLException(null,e,393216);
    }

    return cf;
  }

  /**
   * Indexes a tar stream and copies each file entry's bytes into a temporary source, then returns
   * the tar stream that was read so the caller can store it and later close it.
   */
  private InputStream readTarEntries(InputStream is, OpenOptions op) throws SQLException
  {
    try
    {
      Method nextEntry;

      Class zip = Class.forName("org.apache.tools.tar.TarInputStream");
      InputStream is2;
      // An existing tar stream is reused; anything else, such as a gzip or bzip2 stream, is
      // wrapped.
      if(is.getClass().getName().equals("org.apache.tools.tar.TarInputStream"))
        is2 = is;
      else
        is2 = (InputStream)zip.getConstructor(new Class[]{inputStreamClass == null ? (inputStreamClass = classLiteral("java.io.InputStream")) : inputStreamClass}).newInstance(new Object[]{is});

      nextEntry = zip.getMethod("getNextEntry", null);

      Class zipEntryClass = Class.forName("org.apache.tools.tar.TarEntry");
      Method getName = zipEntryClass.getMethod("getName", null);
      Method isDirectory = zipEntryClass.getMethod("isDirectory", null);

      Object zipEntry;
      // readEntryData has to finish before the next getNextEntry call, since both read forward on
      // the same tar stream; getNextEntry returns null after the last entry.
      while( (zipEntry = nextEntry.invoke(is2, null))!=null)
      {
        String name = normalizeEntryName( (String)getName.invoke(zipEntry, null));
        entryNames.add(name);

        // The entry is built from the normalized name rather than from the TarEntry object.
        ArchiveEntry ae = new ArchiveEntry(
	      name);

        entryTable.put(name, ae);
        if(! ( (Boolean)isDirectory.invoke(zipEntry, null)).booleanValue())
        {
          ae.source = readEntryData(is2, op);
        }
      }
      return is2;
    }
    catch(SQLException e)
    {
      // An SQLException from readEntryData passes through unchanged.
      throw e;
    }
    catch(InvocationTargetException e)
    { // 区分反射调用抛出的SQLException与普通Exception
      // A reflected call wraps whatever it throws, so the cause is unwrapped to let an
      // SQLException raised inside keep its original form.
      Throwable e2 = e.getCause();
      if(e2 instanceof SQLException)
        throw (SQLException) e2;
      else
        throw SQLState.SQLException(null,e2, 393216);
    }
    catch(Exception e)
    {
      // Any other failure, such as ClassNotFoundException or NoSuchMethodException when the tar
      // classes are absent, is reported with a download hint.
      throw SQLState.SQLException(
          "For TAR support, you should download http://www.vendor.example/test/tarbz2.jar package."
          ,e, 393216);
    }

  }

  /**
   * Closes whichever resource stream holds; stream is cleared in finally, so a second call does
   * nothing and a failed close still drops the reference.
   */
  public void close2() throws SQLException
  {
    try
    {
      if(stream instanceof ZipFile)
        ( (ZipFile)stream).close();
      if(stream instanceof InputStream)
        ((InputStream)stream).close();
    }
    catch(IOException e)
    {
      throw SQLState.SQLException(e.toString(),
                              393216);
    }
    finally
    {
      stream = null;
    }
  }

  /**
   * 从压缩文件中读取实际数据，tar时会有-1长度出现
   */
  private static DataSource readEntryData(InputStream is, OpenOptions op)
      throws SQLException
  {
    // This sets where the loop ends: reads from a ZipInputStream stop on 0 or -1, while other
    // streams, such as the tar stream, go on through 0-byte reads and stop only on -1.
    int endFlag = -1;
    if(is instanceof ZipInputStream)
      endFlag = 0;

    // The data goes to a new temporary source created with the tag UNZ and is written through a
    // buffered store.
    DataSource sou = DataStoreFactory.createTempSource("UNZ", op);
    DataStore sw = DataStoreFactory.openBuffered(sou, 3, 4096, op, 4096);

    byte[] bs = new byte[4096];
    try
    {
      long position = 0;
      int length;
      // Chunks are written at increasing offsets: reads of 4096 and then 100 bytes write at 0 and
      // at 4096, for 4196 bytes in all.
      while( (length = is.read(bs, 0, bs.length))>endFlag)
      {
        sw.writeAt(position, bs, 0, length);
        position += length;
      }
    }
    catch(IOException e)
    {
      throw SQLState.SQLException(null,e,393216);
    }
    finally
    {
      // The store is released even when a read fails, before the exception leaves.
      sw.release();
    }
    return sou;
  }

  /**
   * Read entry's data.
   */
  public static DataSource getEntryStream(
      DataSource sou, Object entry)
      throws SQLException
  {
    // The entry argument is a ZipEntry for zip archives and the table key for tar archives.
    CompressedFile cf = null;
    DataSource subSource = null;
    try
    {
      cf = CompressedFile.acquire(sou);
      // The handle is shared through CompressedFile, so access to it is serialized here; the tar
      // branch may even replace it.
      synchronized (cf)
      {
        try
        {
          switch(cf.handle.kind)
          {
            case KIND_ZIP:
            {
              // A ZipFile can reopen any entry, so each call decompresses that entry afresh into a
              // new temporary source and closes the entry stream.
              if(cf.handle.stream instanceof ZipFile)
              {
                InputStream is = ( (ZipFile)cf.handle.
                                  stream).
                    getInputStream( (ZipEntry)entry);
                try
                {
	                  subSource = readEntryData(is, sou.getOptions());
                }
                finally
                {
                  is.close(); // 释放资源
                }
              }
              else if(cf.handle.stream instanceof ZipInputStream)
              {
                // The stream was read to its end on open; each entry's data was copied then.
                Object obj = cf.handle.entryTable.get(normalizeEntryName(((ZipEntry)entry).getName()));
                // The table value is either the ArchiveEntry made at open or the ArchiveNode that
                // findEntry put in its place.
                subSource = (obj instanceof ArchiveNode ? ((ArchiveNode)obj).entry : (ArchiveEntry)obj).source;
              }
              break;
            }
            case KIND_GZIP:
            case KIND_BZIP2:
	          // Single-entry archives read the shared decompressed stream once; the copy is kept
	          // with the entry's node for later reads.
	          {
	            // A single-file archive holds one name, so the first key is the entry. Its data is
	            // cached only once findEntry has replaced the table value with an ArchiveNode;
	            // otherwise ae stays null and nothing is stored.
	            Object obj = cf.handle.entryTable.get(cf.handle.entryNames.keys()[0]);
	            ArchiveEntry ae = obj instanceof ArchiveNode ? ((ArchiveNode)obj).entry : null;
	            subSource = ae != null && ae.source != null ? ae.source
	                : readEntryData((InputStream)cf.handle.stream, sou.getOptions());
	            if(ae != null)
	              ae.source = subSource;
	          }
              break;
            case KIND_TAR:
            {
              // Tar data was copied at open, and the lookup accepts either the ArchiveEntry from
              // readTarEntries or an ArchiveNode.
              Object obj = cf.handle.entryTable.get(entry);

              ArchiveEntry ae = null;
              if(obj instanceof ArchiveEntry)
                ae = (ArchiveEntry) obj;
              else if(obj instanceof ArchiveNode)
                ae = ( (ArchiveNode) obj).entry;

              // If the entry is unknown or its temporary file no longer exists, the archive is
              // closed and reopened from cf.source, which copies every entry again, and the new
              // handle replaces the shared one.
              if(ae == null
                  || ae.source instanceof FileSource
                     && !ae.source.exists()
               )
              {
                // 重新打开压缩文件后再查找Entry
                cf.handle.close2();
                cf.handle = ArchiveReader.open(cf.source);
                ae = (ArchiveEntry) cf.handle.entryTable.get(entry);
              }

              // Only a temporary file that exists or an in-memory source is returned; anything
              // else ends in an SQLException naming the entry and the archive.
              if(ae != null
                  && (ae.source instanceof FileSource
                      && ae.source.exists()
                      || ae.source instanceof MemorySource))
	            subSource = ae.source;
              else
                throw SQLState.SQLException(
                    "Failed to find "+entry+" in "+cf.source,
                    393216);
              break;
            }
            default:
              throw new SQLException("Inner error for compress file");
          }
        }
        catch(IOException e)
        {
          throw SQLState.SQLException(null,e, 393216);
        }
      }
    }
    finally
    {
      // The handle is given back on every path, including failures.
      CompressedFile.releaseHandle(cf, sou.getOptions());
    }
    return subSource;
  }

  /**
   * This method operate ArchiveCache
   */
  public static DataSource findEntry(DataSource
                                          parent,
                                          String entryName,
                                          String suffixNameNoDot)
                                          throws SQLException
  {
	// The suffix is appended when the name lacks it, compared case-insensitively: data with csv
	// gives data.csv, data.CSV is kept, and .csv, which is no longer than the suffix with its dot,
	// becomes .csv.csv.
	String localEntryName = entryName;
    if(suffixNameNoDot != null && suffixNameNoDot.length() != 0
     && (!localEntryName.toUpperCase().endsWith("."+suffixNameNoDot.toUpperCase())
         || localEntryName.length() <= suffixNameNoDot.length()+1
    ) )
      localEntryName += "." + suffixNameNoDot;

    String localMemFileName = localEntryName;
    DataSource localFather = parent;
    // Inside a nested node the name is made relative to the archive: entryPath dir and name a.csv
    // give dir/a.csv, which is looked up in the node's parent archive.
    if(localFather instanceof ArchiveNode)
    {
      localMemFileName = ((ArchiveNode)parent).entryPath
                     +'/'+localMemFileName;
      localFather = localFather.getParent();
    }
    ArchiveNode sou = null;
    CompressedFile cf = null;
    try
    {
      cf = CompressedFile.acquire(localFather);
      synchronized (cf)
      {
        // The table holds raw entries from open until this method replaces a key with an
        // ArchiveNode, so repeated lookups of one name return the same node.
        Object o = cf.handle.entryTable.get(localMemFileName);
        if(o instanceof ArchiveNode)
          sou = (ArchiveNode) o;
        else
        {  
          // A raw ZipEntry or gzip/bzip2 stream is wrapped in a new ArchiveEntry; an unknown name
          // yields a null entry but still gets a cached node.
          ArchiveEntry ae = (o instanceof ArchiveEntry)?
           (ArchiveEntry) o:
            o == null ? null : new ArchiveEntry(o);
          if(o != null)
          {  
	        // For zip and tar the stored key is taken from the entry itself; single-file archives
	        // keep the lookup name.
	        switch(cf.handle.kind)
	        {
	          case KIND_ZIP:
	            localMemFileName = normalizeEntryName(((ZipEntry)ae.item).getName());
	            break;
	          case KIND_GZIP:
	          case KIND_BZIP2:
	            break;
	          case KIND_TAR:
	            localMemFileName = (String)ae.item;
	            break;
	          default:
	            throw new SQLException("Inner error for compress file");
	        }
          }  
          
          sou = new ArchiveNode(localFather, ae, localMemFileName, suffixNameNoDot);
          cf.handle.entryTable.put(localMemFileName, sou);
        }
      }
    }
    finally
    {
      CompressedFile.releaseHandle(cf, parent.getOptions());
    }

    // A miss on a path is retried without the archive's root name: with no suffix, root/sub/a.csv
    // under root name root retries sub/a.csv, and exactly root/ returns the archive itself.
    if(sou.entry == null
        && localEntryName.indexOf('/')>=0)
    {// strip the archive's root name from the entry name
      String rootName = localFather.getRootName();
      if(localEntryName.toUpperCase().startsWith(rootName.toUpperCase() + "/") )
      {
        if(localEntryName.length() <= rootName.length() + 1)
          return localFather;
        else
          return findEntry(parent, localEntryName.substring(rootName.length() + 1),
                    suffixNameNoDot);
      }
    }

    return sou;
  }

  public static String[] listEntries(DataSource
                                   sou, String sep)
      throws SQLException
  {
    CompressedFile cf = null;
    NameMap set = null;
    try
    {
      // Only the NameMap reference is taken while the handle is held; the names are turned into an
      // array with sep after the handle is released.
      cf = CompressedFile.acquire(sou);
      set = cf.handle.entryNames;
    }
    finally
    {
      CompressedFile.releaseHandle(cf, sou.getOptions());
    }
    String[] entries = toNameArray(set, sep);
    return entries;
  }
  
  /**
   * Cached Class of InputStream, filled on first use and used as the constructor parameter type
   * for the reflected tar and bzip2 streams.
   */
  static Class inputStreamClass;
  
  /**
   * Resolves a class by name and turns a missing class into NoClassDefFoundError.
   */
  static Class classLiteral(String s)
  {
      try {
          return Class.forName(s);
      } catch(ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }  
  
}
