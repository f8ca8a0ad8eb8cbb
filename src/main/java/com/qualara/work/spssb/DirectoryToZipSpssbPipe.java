package com.qualara.work.spssb;

import com.qualara.util.StreamHelpers;
import com.qualara.work.ObjectDescriptor;
import com.qualara.work.generic.GenericProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.pipe.Pipe;
import com.qualara.work.generic.pipe.PipeSpecification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Spssb generic pipe to archive Spssb files into a zip file.
 *      <p> The pipe as configured will add all of the files in the source directory and all of it's
 * sub-directories into a zip file at specified target location.
 */
class DirectoryToZipSpssbPipe
       extends Pipe
{
      /**
       * Construct the pipe with the given successor. The successor is used
       * when the pipe does not process.
       * @param    inSuccessor the pipe's successor.
       */
      DirectoryToZipSpssbPipe(GenericProcessor inSuccessor)
      {
        super(inSuccessor);
      }

      /**
       * Implementation of this interface call.
       *
       * @exception    java.lang.Exception A terminal exceptional condition has occurred.
       */
      public void process()
             throws Exception
      {
        PipeSpecification pipeSpecification = (PipeSpecification)getSpecification();
        if (pipeSpecification == null) {
          throw new IllegalStateException();
        }

        ObjectDescriptor sourceDescriptor   = pipeSpecification.getSource();
        File             sourceDirectory    = new File(sourceDescriptor.getObjectPath());

        // The source must be an existing directory; otherwise the exception carries its canonical
        // path.
        if (sourceDirectory.isDirectory() &&
            sourceDirectory.exists()) {
          ObjectDescriptor targetDescriptor = pipeSpecification.getTarget();
          // The target is kept in a field so the file filter can leave the archive out of its own
          // contents. Its parent directories are created and any older file removed before
          // writing.
          fTargetFile = new File(targetDescriptor.getObjectPath());

          /*
           * Create the target's parent directories.
           */
          fTargetFile.getAbsoluteFile().getParentFile().mkdirs();

          /*
           * Remove any existing target file.
           */
          fTargetFile.delete();

          // The zip is complete before the successor runs, so the next pipe sees a finished file.
          addToZip(sourceDirectory);

          super.process();
        } else {
          throw new IllegalStateException(sourceDirectory.getCanonicalPath());
        }
      }

      private void addToZip(File inSourceDirectory)
             throws Exception
      {
        ZipOutputStream zipOutputStream = null;

        try {
          FileOutputStream fileOutputStream = new FileOutputStream(fTargetFile);
          BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

          zipOutputStream = new ZipOutputStream(bufferedOutputStream);

          zipOutputStream.setMethod(ZipEntry.DEFLATED);

          String sourceCanonicalPath = inSourceDirectory.getCanonicalPath();
          // The +1 skips the separator after the root. For example, a root of "/work" (length 5)
          // gives 6, and "/work/sub/a.txt" becomes the entry "sub/a.txt".
          int rootIndex = sourceCanonicalPath.length() + 1;

          // Subdirectories are always walked; the filter only decides which files are added.
          compress(inSourceDirectory, new CWDFileFilter(), rootIndex, zipOutputStream);
          zipOutputStream.flush();
        } finally {
          closeStream(zipOutputStream);
        }
      }

      /*
       * Recursively adds the file, or the directory's content, to the zip stream.
       */
      private void compress(File             inFile,
                            FileFilter       inFileFilter,
                            int              inRootIndex,
                            ZipOutputStream  inZipOutputStream)
              throws Exception
      {
        if(inFile.isFile()) {
          BufferedInputStream  fileInputStream = new BufferedInputStream(new FileInputStream(inFile), BUFFER_SIZE);
          String               inFileCanonicalPath = inFile.getCanonicalPath();
          // Entry names come from canonical paths, with the platform separator written as '/'.
          ZipEntry             zipEntry = new ZipEntry(inFileCanonicalPath.substring(inRootIndex).replace(File.separatorChar, '/'));

            /*
             * Keep the file's modification time.
             */
            zipEntry.setTime(inFile.lastModified());
            try {
              inZipOutputStream.putNextEntry(zipEntry);
              StreamHelpers.copy(inZipOutputStream, fileInputStream);
            } finally {
              fileInputStream.close();
            }
            inZipOutputStream.closeEntry();
        } else if(inFile.isDirectory()) {
          // Subdirectories are handled before the directory's own files. Directories get no
          // entries of their own, so empty ones do not appear in the archive.
          File[] dirs = inFile.listFiles(DIRECTORY_FILTER);

          /*
           * Recurse all of the directories.
           */
          for(int dirIndex = 0; dirIndex < dirs.length; dirIndex++) {
            compress(dirs[dirIndex], inFileFilter, inRootIndex, inZipOutputStream);
          }

          /*
           * Archive all of the pertinent files.
           */
          File[] files = inFile.listFiles(inFileFilter);
          for(int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            // The filter also accepts directories, which were already recursed above, so only
            // files are compressed here.
            if(files[fileIndex].isFile()) {
              compress(files[fileIndex], inFileFilter, inRootIndex, inZipOutputStream);
            }
          }
        }
      }

      private class CWDFileFilter
              implements FileFilter
      {
        private CWDFileFilter()
        {
          // The context sets are read once, when the filter is built for a single archive run.
          ProcessContext processContext = getProcessContext();

          fFixedOutputFileSet  = (Collection) processContext.get("FIXED_OUTPUT_FILE_SET");
          fInitialFileSet      = (Map)        processContext.get("INITIAL_FILE_SET");
          fSystemFileSet       = (Collection) processContext.get("SYSTEM_FILE_SET");
        }

        /**
         * A file is accepted only if it is not a system file, not the archive being written, not a
         * fixed output and not a key of the initial file set. In effect only files created during
         * processing are archived.
         */
        public boolean accept(File inFile)
        {
          boolean newFile = false;
          boolean systemFile = fSystemFileSet.contains(inFile) ||
                               inFile.equals(fTargetFile);

          if(!systemFile) {
            newFile = !fFixedOutputFileSet.contains(inFile) &&
                      !fInitialFileSet.containsKey(inFile);
          }
          return newFile;
        }
        private Collection  fFixedOutputFileSet = null;
        private Collection  fSystemFileSet      = null;
        private Map         fInitialFileSet     = null;
      }

      private static class DirectoryFilter
              implements FileFilter
      {
        public boolean accept(File pathname)
        {
         return pathname.isDirectory();
        }
      }
      private static final FileFilter DIRECTORY_FILTER = new DirectoryFilter();
      private static final int        BUFFER_SIZE = 1024;
      private File                    fTargetFile = null;
}
