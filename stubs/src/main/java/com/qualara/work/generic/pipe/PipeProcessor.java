// Stand-in for the host platform's PipeProcessor: moves its source file to its target, then hands on.
package com.qualara.work.generic.pipe;

import com.qualara.work.generic.GenericProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PipeProcessor extends Pipe {
	public PipeProcessor(GenericProcessor successor) {
		super(successor);
	}

	public void process() throws Exception {
		File source = new File(getSpecification().getSource().getObjectPath());
		File target = new File(getSpecification().getTarget().getObjectPath());
		if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
			target.getAbsoluteFile().getParentFile().mkdirs();
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		super.process();
	}
}
