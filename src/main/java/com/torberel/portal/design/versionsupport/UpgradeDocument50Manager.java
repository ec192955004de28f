package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.persistency.IUpgradeDocumentPersistencyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the 5.0 upgrade document and the 5.0 image archive of a data folder, both read only.
 * The document has the 6.0 document's root, sections and parameters; its image parameters name
 * a source theme, theme part and path and a target theme part and path:
 * &lt;imageParameter&gt;&lt;sourceTheme/&gt;&lt;sourceThemepart/&gt;&lt;sourcePath/&gt;&lt;targetThemepart/&gt;&lt;targetPath/&gt;&lt;/imageParameter&gt;.
 * The image archive is a zip whose entries are named theme/themepart/path.
 */
public class UpgradeDocument50Manager {

   private final IUpgradeDocumentPersistencyManager persistencyManager;

   private Document upgradeDocument;

   public UpgradeDocument50Manager(IUpgradeDocumentPersistencyManager persistencyManager)
   {
      if (persistencyManager == null)
      {
         throw new IllegalArgumentException("persistencyManager must not be null.");
      }
      this.persistencyManager = persistencyManager;
   }

   /**
    * Parsed on the first call from getUpgradeDocument50 and cached afterwards. parse closes the
    * stream, and later calls return the same document.
    */
   public Document getUpgradeDocument()
   {
      if (upgradeDocument == null)
      {
         upgradeDocument = UpgradeDocument60Manager.parse(persistencyManager.getUpgradeDocument50());
      }
      return upgradeDocument;
   }

   /**
    * The whole 5.0 image archive.
    */
   public byte[] get50ImageData()
   {
      // The archive is read again on every call and not cached. An IOException becomes an
      // UpgradeException.
      try
      {
         return readAll(persistencyManager.get50Images());
      }
      catch (IOException ex)
      {
         throw new UpgradeException("Unable to read 5.0 image file.", ex);
      }
   }

   /**
    * The bytes of the entry at the given path in the 5.0 image archive, or null if there is none.
    */
   public static byte[] get50ImageData(String path, byte[] imageData)
   {
      // A missing path or missing archive gives null, the same as an absent entry.
      if (path == null || imageData == null)
      {
         return null;
      }
      try
      {
         ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(imageData));
         // Names are compared exactly, for example "theme/themepart/path". Directory entries are
         // skipped. The first matching entry wins when names repeat.
         for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
         {
            if (!entry.isDirectory() && entry.getName().equals(path))
            {
               // read stops at the end of the current entry, so only that entry's bytes are
               // returned.
               return readAll(zis);
            }
         }
         return null;
      }
      catch (IOException ex)
      {
         throw new UpgradeException("Unable to read 5.0 image file.", ex);
      }
   }

   /**
    * Copies in 4096-byte chunks until the end of the stream. Empty input gives an empty array.
    */
   private static byte[] readAll(InputStream is) throws IOException
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[4096];
      for (int read = is.read(buffer); read != -1; read = is.read(buffer))
      {
         bos.write(buffer, 0, read);
      }
      return bos.toByteArray();
   }

   /**
    * These subclasses add nothing. They reuse the 6.0 element handling because the 5.0 document
    * shares the root, section and parameter layout.
    */
   static class UpgradeDocumentRootHandler extends UpgradeDocument60Manager.UpgradeDocumentRootHandler
   {
   }

   static class UpgradeSectionHandler extends UpgradeDocument60Manager.UpgradeSectionHandler
   {
   }

   static class ParameterHandler extends UpgradeDocument60Manager.ParameterHandler
   {
   }

   static class CssValueHandler extends UpgradeDocument60Manager.CssValueHandler
   {
   }

   /**
    * Reads the 5.0 image rule fields. Each getter returns null when its child element is absent.
    */
   static class ImageParameterHandler extends ElementHandler
   {
      static String getSourceTheme(Element image)
      {
         return UpgradeDocument60Manager.getOptionalText(image, "sourceTheme");
      }

      static String getSourceThemepart(Element image)
      {
         return UpgradeDocument60Manager.getOptionalText(image, "sourceThemepart");
      }

      static String getSourcePath(Element image)
      {
         return UpgradeDocument60Manager.getOptionalText(image, "sourcePath");
      }

      static String getTargetThemepart(Element image)
      {
         return UpgradeDocument60Manager.getOptionalText(image, "targetThemepart");
      }

      static String getTargetPath(Element image)
      {
         return UpgradeDocument60Manager.getOptionalText(image, "targetPath");
      }
   }
}
