package com.qualara.work.spssb;

import com.qualara.work.MacroProcessor;
import com.qualara.work.ObjectDescriptor;
import com.qualara.work.generic.GenericProcessor;
import com.qualara.work.generic.ProcessContext;
import com.qualara.work.generic.pipe.Pipe;
import com.qualara.work.generic.pipe.PipeProcessor;
import com.qualara.work.generic.pipe.PipeSpecification;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Pipe to conditionally process generated files as an archive.
 */
public class ArchiveAggregationSpssbPipe
       extends Pipe
{
      /**
       * Construct the pipe with the given successor. The successor is used
       * when the processor does not process.
       * @param    inSuccessor the pipe's successor.
       */
     public ArchiveAggregationSpssbPipe(GenericProcessor inSuccessor)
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
       // The successor is chosen on every call and replaces the one given to the constructor, so
       // the choice is made before super.process() runs.
       PipeSpecification pipeSpecification = (PipeSpecification)getSpecification();
       ObjectDescriptor  source            = pipeSpecification.getSource();

       // Only file URL sources are handled; any other source throws before a successor is chosen.
       if(source.isFileUrl()) {
         setSuccessor(isArchive(source) ? getAggregationProcessor()
                                        : getPassThroughProcessor());
         super.process();
       } else {
         throw new UnsupportedOperationException();
       }
     }

     /**
      * Determines if the generated files are aggregated as an archive.
      *
      * @param       inSource the local file descriptor for the source.
      * @return      true if an archive process is indicated, false otherwise.
      */
     public boolean isArchive(ObjectDescriptor inSource)
     {
       // A generated file is an archive candidate only if it is in neither the fixed output set
       // nor the system set. All three context collections must be present, or the iteration or
       // contains call throws NullPointerException.
       boolean           result              = false;
       ProcessContext    processContext      = getProcessContext();
       Collection        generatedFileSet    = (Collection)processContext.get("GENERATED_FILE_SET");
       Collection        fixedOutputFileSet  = (Collection)processContext.get("FIXED_OUTPUT_FILE_SET");
       Collection        systemFileSet       = (Collection)processContext.get("SYSTEM_FILE_SET");
       Set               archiveFileSet      = new HashSet();
       Iterator          generatedFileIter   = generatedFileSet.iterator();

       /*
        * Get all generated files that are not defined by the caller.
        */
       while(generatedFileIter.hasNext()) {
         File generatedFile = (File) generatedFileIter.next();

         if (!fixedOutputFileSet.contains(generatedFile) &&
             !systemFileSet.contains(generatedFile)) {
           archiveFileSet.add(generatedFile);
         }
       }

       // With no candidates the result stays false and the pass-through processor is used.
       if(archiveFileSet.size() > 0) {
         int archiveFileCount = archiveFileSet.size();

         /*
          * Single file archive processing is avoided were the
          * single file is also the process' output.
          */
         if(archiveFileCount == 1) {
           // Matching uses File.equals, which compares abstract paths. For example, if the only
           // candidate is /work/out.sav and the source path is /work/out.sav, the result is false.
           // A single different file, or two or more candidates, gives true.
           File archiveFile = new File(inSource.getObjectPath());

           result = !archiveFileSet.contains(archiveFile);
         } else {
           result = true;
         }
       }

       return result;
     }

     /**
      * Gets a pipe initialized and configured to zip the source directory.
      * @return      a configured DirectoryToZipSpssbPipe instance.
      */
     private Pipe getDirectoryToZipPipe()
             throws Exception
     {
       ProcessContext           processContext     = getProcessContext();
       PipeSpecification        pipeSpecification  = (PipeSpecification)getSpecification();
       ObjectDescriptor         originalSource     = pipeSpecification.getSource();
       // The zip source is the parent directory of the original source, so the whole directory is
       // archived, subject to the zip pipe's file filter.
       ObjectDescriptor         zipPipeSource      = getZipPipeSourceDescriptor(originalSource);
       // The zip is written beside the original source, in the working directory, and named after
       // it; the destination pipe then moves it to the original target.
       ObjectDescriptor         zipPipeTarget      = getZipPipeTargetDescriptor(originalSource);
       PipeSpecification        zipPipeSpecification  = new PipeSpecification(zipPipeSource, zipPipeTarget);
       DirectoryToZipSpssbPipe  directoryToZipPipe = new DirectoryToZipSpssbPipe(null);

       directoryToZipPipe.setSpecification(zipPipeSpecification);
       directoryToZipPipe.setProcessContext(processContext);

       return directoryToZipPipe;
     }

     /**
      * Gets a pipe to move the container to the target location.
      * @param    inDirectoryToZipPipe the source pipe to this process.
      * @return      a configured DirectoryToZipSpssbPipe instance.
      */
     private Pipe getDestinationPipe(Pipe inDirectoryToZipPipe)
             throws Exception
     {
       PipeSpecification  zipPipeSpecification = (PipeSpecification)inDirectoryToZipPipe.getSpecification();
       PipeSpecification  originalPipeSpecification = (PipeSpecification)getSpecification();
       ObjectDescriptor   destinationPipeSource = zipPipeSpecification.getTarget();
       ObjectDescriptor   destinationPipeTarget = getDestinationPipeTargetDescriptor(originalPipeSpecification.getTarget());
       PipeSpecification  destinationPipeSpecification = new PipeSpecification(destinationPipeSource,
                                                                               destinationPipeTarget);
       PipeProcessor      pipeProcessor = new PipeProcessor(null);

       pipeProcessor.setSpecification(destinationPipeSpecification);
       pipeProcessor.setProcessContext(getProcessContext());
       // The zip pipe runs first, and its successor moves the zip from the zip target to the
       // destination. The zip pipe is returned as the head of the chain.
       inDirectoryToZipPipe.setSuccessor(pipeProcessor);

       return inDirectoryToZipPipe;
     }

     /*
      * Gets the package building pipes.
      * @return     a configured GenericProcessor instance.
      */
     private GenericProcessor getAggregationProcessor()
             throws Exception
     {
       return getDestinationPipe(getDirectoryToZipPipe());
     }

     /**
      * Returns a source object descriptor for the directory-to-zip processor.
      * @return a configured ObjectDescriptor instance.
      */
     private ObjectDescriptor getZipPipeSourceDescriptor(ObjectDescriptor inOriginalSource)
             throws Exception
     {
       String               parentPath            = inOriginalSource.getParentPath();
       ProcessContext       processContext        = getProcessContext();
       MacroProcessor       macroProcessor        = (MacroProcessor)processContext.get("MACRO_PROCESSOR");
       File                 workingDirectory      = (File)processContext.get("workingDirectory");

       if (!workingDirectory.equals(new File(parentPath))) {
         throw new UnsupportedOperationException();
       }

       URI                originalURI         = inOriginalSource.getObjectURI();
       // Scheme and host are kept from the original and the path is replaced by the parent path.
       // With a non-null scheme the path must start with '/', or the URI constructor throws
       // URISyntaxException.
       URI                uri                 = new URI(originalURI.getScheme(), originalURI.getHost(), parentPath, null);
       ObjectDescriptor   objectDescriptor    = new ObjectDescriptor(macroProcessor);

       objectDescriptor.setObjectPath(uri.toString());

       return objectDescriptor;
     }

     /**
      * Returns a target object descriptor for the directory-to-zip processor.
      * @return a configured ObjectDescriptor instance
      */
     private ObjectDescriptor getZipPipeTargetDescriptor(ObjectDescriptor inOriginalSource)
             throws Exception
     {
       String             parentPath         = inOriginalSource.getParentPath();
       String             objectName         = inOriginalSource.getObjectName();
       ProcessContext     processContext     = getProcessContext();
       MacroProcessor     macroProcessor     = (MacroProcessor)processContext.get("MACRO_PROCESSOR");
       File               workingDirectory   = (File)processContext.get("workingDirectory");

       if (!workingDirectory.equals(new File(parentPath))) {
         throw new UnsupportedOperationException();
       }

       URI                originalURI         = inOriginalSource.getObjectURI();
       StringBuffer       stringBuffer        = new StringBuffer(parentPath);

       // The parent path is joined to the name with no separator added, and only the text after
       // the last dot is replaced. For example, "/work/" and "report.sav" give "/work/report.zip".
       // A name without a dot makes lastIndexOf return -1, and substring then throws.
       stringBuffer.append(objectName.substring(0, objectName.lastIndexOf(DOT)));
       stringBuffer.append(ZIP_EXT);

       String             objectPath          = stringBuffer.toString();
       URI                uri                 = new URI(originalURI.getScheme(), originalURI.getHost(), objectPath, null);
       ObjectDescriptor   objectDescriptor    = new ObjectDescriptor(macroProcessor);

       objectDescriptor.setObjectPath(uri.toString());

       return objectDescriptor;
     }

     /**
      * Returns a target object descriptor for the destination processor.
      * @return a configured ObjectDescriptor instance
      */
     private ObjectDescriptor getDestinationPipeTargetDescriptor(ObjectDescriptor inOriginalTarget)
             throws Exception
     {
       String              parentPath         = inOriginalTarget.getParentPath();
       String              objectName         = inOriginalTarget.getObjectName();
       ProcessContext      processContext     = getProcessContext();
       MacroProcessor      macroProcessor     = (MacroProcessor)processContext.get("MACRO_PROCESSOR");
       URI                 originalURI        = inOriginalTarget.getObjectURI();
       StringBuffer        stringBuffer       = new StringBuffer(parentPath);

       // The same naming rule applies here: "/out/" and "result.spv" give "/out/result.zip".
       stringBuffer.append(objectName.substring(0, objectName.lastIndexOf(DOT)));
       stringBuffer.append(ZIP_EXT);

       String             objectPath          = stringBuffer.toString();
       URI                uri                 = new URI(originalURI.getScheme(), originalURI.getHost(), objectPath, null);
       ObjectDescriptor   objectDescriptor    = new ObjectDescriptor(macroProcessor);

       objectDescriptor.setObjectPath(uri.toString());
       // Only the final destination carries the original target's access control list; the
       // intermediate zip target gets none.
       objectDescriptor.setAccessControlList(inOriginalTarget.getAccessControlList());

       return objectDescriptor;
     }

     /**
      * Gets the pass through processors. The pass through processors leave the
      * incoming file artifact unchanged.
      * @return     a configured GenericProcessor instance.
      */
     private GenericProcessor getPassThroughProcessor()
     {
       // The original specification is reused unchanged, so source and target pass through as
       // given.
       PipeProcessor pipeProcessor = new PipeProcessor(null);

       pipeProcessor.setSpecification(getSpecification());
       pipeProcessor.setProcessContext(getProcessContext());

       return pipeProcessor;
     }
     private static final String ZIP_EXT    = ".zip";
     private static final String DOT        = ".";
}
