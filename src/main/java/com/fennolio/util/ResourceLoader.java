package com.fennolio.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource file one resource at a time.
 * The file is written with {@link java.io.DataOutputStream}: the kind of file (UTF), the number
 * of resources (int), then for each resource its type (byte), name (UTF), length (int) and that
 * many bytes of data. Type 8 is an image, stored as PNG.
 * 
 */
public class ResourceLoader {
	private final Component component;
	private final DataInputStream in;
	private final int count;
	private int loaded = 0;
	private int type;
	private String name;
	private byte[] data;
	
	/**
	 * Reads the header of a resource file.
	 * @param  component  component whose toolkit decodes the images
	 * @param  kind       the kind of resource file expected, e.g. "Shariks Skin"
	 * @param  in         the stream to read
	 * @throws IOException  if the stream does not hold a resource file of that kind
	 */
	public ResourceLoader(Component component, String kind, InputStream in) throws IOException {
		this.component = component;
		this.in = new DataInputStream(in);
		String header = this.in.readUTF();
		if (!kind.equals(header)) throw new IOException("Not a " + kind + " file");
		count = this.in.readInt();
	}
	
	/**
	 * Reads the next resource.
	 * @return  the progress, 0..254 after a resource was read, 255 once none is left
	 * @throws IOException  if the file is truncated
	 */
	public int loadNext() throws IOException {
		if (loaded >= count) {
			in.close();
			return 255;
		}
		type = in.readByte();
		name = in.readUTF();
		data = new byte[in.readInt()];
		in.readFully(data);
		loaded++;
		return loaded * 254 / count;
	}
	
	public String getResourceName() {
		return name;
	}
	
	public int getResourceType() {
		return type;
	}
	
	/**
	 * Decodes the resource just read as an image and waits until it is fully loaded.
	 * @throws IOException  if the image cannot be decoded
	 */
	public Image getImage() throws IOException, InterruptedException {
		Image image = component.getToolkit().createImage(data);
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		tracker.waitForID(0);
		if (tracker.isErrorID(0)) throw new IOException("Cannot decode image " + name);
		return image;
	}
}
