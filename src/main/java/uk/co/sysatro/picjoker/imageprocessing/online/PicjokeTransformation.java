/*
 * Transformation stored as element picjoke-transformation with a clipart-id attribute. apply hands
 * the inherited service-url to PicJokeNetService, then asks it to apply that clip art to the
 * source files, writing to dst. An IOException is printed and reported as false; success returns
 * true.
 */
package uk.co.sysatro.picjoker.imageprocessing.online;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.IOException;
import java.util.List;

import uk.co.sysatro.picjoker.imageprocessing.ResourceProvider;
import uk.co.sysatro.picjoker.siteservice.PicJokeNetService;

@XStreamAlias("picjoke-transformation")
public class PicjokeTransformation extends OnlineTransformation {
	@XStreamAlias("clipart-id")
	@XStreamAsAttribute
	private Integer clipartId;

	public Integer getClipartId() {
		return clipartId;
	}

	@Override
	public boolean apply(List<String> sources, String dst, ResourceProvider resourceProvider) {
		try {
			PicJokeNetService.setServiceUrl(serviceUrl);
			PicJokeNetService.applyClipArt(clipartId, dst, sources);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
