/*
 * Resolves resource names to files under a root directory and lists the numbered source files
 * found there.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JResourceProvider implements ResourceProvider {

	public static final Pattern SOURCE_NAME_PATTERN = Pattern.compile("source-\\d\\..+");

	private String rootPath;
	
	public JResourceProvider(String rootPath) { 
		this.rootPath = rootPath;
	}
	
	/**
	 * A missing file is created empty, so a path is returned unless creation throws, which is
	 * rethrown as IllegalArgumentException.
	 */
	public String getResource(String name) {
		File f = new File(rootPath, name);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new IllegalArgumentException(String.format("Could not found resource: %s", name), e);
			}
		}
		return f.getPath();
	}

	private static class SourceFileFilter implements FilenameFilter {

		public boolean accept(File dir, String filename)  {
			return SOURCE_NAME_PATTERN.matcher(filename).matches();
		}
		
	}

	public static List<String> getSources(String root) {
		File file = new File(root);
		List<String> result = new ArrayList<String>();
		File[] files = file.listFiles(new SourceFileFilter());
		// sources are inserted by their index, so lower indexes must come first
		Arrays.sort(files);
		for (File f : files) {
			// The first digit in the name is its index, since source- contains none; e.g.
			// source-2.jpg goes to position 2. List.add needs each index to be at most the current
			// size, so indexes must run from 0 without gaps.
			Matcher matcher = Pattern.compile("\\d").matcher(f.getName());
			matcher.find();
			int pos = Integer.parseInt(matcher.group());
			result.add(pos, f.getPath());
		}
		return result;
	}

}
