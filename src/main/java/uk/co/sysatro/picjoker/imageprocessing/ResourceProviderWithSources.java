/*
 * Resource provider that maps $source-N$ names to the given source paths and hands every other
 * name to a wrapped provider.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceProviderWithSources implements ResourceProvider {
	
	public static final Pattern SOURCE_NAME_PATTERN = Pattern.compile("\\$source-\\d\\$");
	
	private List<String> sources;
	private ResourceProvider mainResourceProvider;
	
	public ResourceProviderWithSources(List<String> sources,
			ResourceProvider resourceProvider) {
		this.sources = sources;
		this.mainResourceProvider = resourceProvider;
	}

	public String getResource(String name) {
		String s = null;
		// Only one digit is allowed, so N runs from 0 to 9. For example, $source-1$ with two
		// sources returns the second path, while $source-2$ throws IllegalArgumentException.
		if (SOURCE_NAME_PATTERN.matcher(name).matches()) {
			Matcher matcher = Pattern.compile("\\d").matcher(name);
			matcher.find();
			int n = Integer.parseInt(matcher.group());
			try {
				s = sources.get(n);
			} catch (IndexOutOfBoundsException ex) {
				throw new IllegalArgumentException(String.format("incorrect source number: %d", n), ex);
			}
		} else {
			s = mainResourceProvider.getResource(name);
		}
		return s;
	}

}
