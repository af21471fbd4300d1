import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset's external-link API, which no registry serves. This stand-in plays a
 * handset that offers the link, so the title keeps its last choice.
 */
public class ExternalLink {
	public static ExternalLink find(MIDlet midlet, String name) {
		return new ExternalLink();
	}
}
