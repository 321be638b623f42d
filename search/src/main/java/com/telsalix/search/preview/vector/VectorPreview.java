/*
 * Makes a PNG preview of a 3D vector file by running the external f3d viewer, or hands the job to
 * the render service when the file's VectorTypes model allows it. Each instance gets its own
 * working folder holding a copy of the file plus any related files its model fetches from
 * Perforce. render is the entry point and deletes that folder on every path that reaches cleanup.
 * The f3d binary is located in the constructor, so building an instance fails when f3d cannot be
 * found.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.Main;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.types.VectorTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorPreview extends DefaultPreview {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(VectorPreview.class);
	
	/**
	 * Image size in pixels and camera angles in degrees, passed to f3d as --resolution=1440,810
	 * and the azimuth and elevation options unless changed through the setters before render.
	 */
	private int height = 810;
	private int width = 1440;
	private int azimuth = 20;
	private int elevation = 10;
	
	private final File tmpDir;
	private final File input;
	private final File output;
	private final String f3d;
	
	private final VectorTypes type; 

	/**
	 * The working folder is a sibling of the temp file, named from the whitespace-stripped file
	 * name plus a random UUID. Two previews of the same file therefore never share a folder. The
	 * input copy and the output "<name>-preview.png" both live inside it.
	 */
	public VectorPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
		super(tenant, tmp, fileSpec, contentType);
		File parent = tmp.getParentFile();
		String uuid = UUID.randomUUID().toString();
		String name = getFileName(fileSpec);
		name = StringUtils.deleteWhitespace(name);
		tmpDir = new File(parent, "tmpP4S-" + name + "-" + uuid);
		input = new File(tmpDir, name);
		output = new File(tmpDir, name + "-preview.png");
		f3d = f3d();
		
		type = VectorTypes.parse(contentType);
	}
	
	@Override
	public PixelModel getPixelData() { return null; }

	/**
	 * Delegates to the model for this content type, which also decides whether queue in the base
	 * class will send a render request.
	 */
	@Override
	public boolean isRenderCapable() {
		VectorModel model = type.getModel();
		return model.isRenderCapable();
	}
	
	/**
	 * Lets the type's model download related files into the working folder through an index
	 * connection. I/O, connection and parse failures are only logged, so render continues with
	 * whatever files are present.
	 */
	private void fetchChildren(VectorTypes type, IFileSpec fileSpec) {
		if (fileSpec == null) { return; }
		
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection(getTenant())) {
			VectorModel model = type.getModel();
			model.init(p4, fileSpec, tmpDir, input);
		} catch (IOException e) {
			LOGGER.warn("Unable to process file: " + e.getLocalizedMessage());
		} catch (P4JavaException e) {
			LOGGER.warn("Unable to get connection: " + e.getLocalizedMessage());
		} catch (HSException e) {
			LOGGER.warn("Unable to parse file: " + e.getLocalizedMessage());
		}
	}
	
	@Override
	public BufferedImage render() throws Exception {
		FileUtils.copyFile(getTmp(), input);
		fetchChildren(type, getFile());
		if (queue(type.getModel())) {
			LOGGER.info("Thumbnail rendering queued for: " + getFile());
			cleanup();
			return null;
		}
		
		List<String> args = new ArrayList<>();
		
		args.add("--anti-aliasing");
		args.add("--camera-azimuth-angle=" + azimuth);
		args.add("--camera-elevation-angle=" + elevation);
		args.add("--resolution=" + width + "," + height);
		
		PreviewTypes format = SystemConfigurations.tenant(getTenant()).getPreviewFormat();
		// Alpha preview formats get a transparent background instead of f3d's default one.
		if (format.isAlpha()) {
			args.add("--no-background");
		}
		args.add("--output=" + output.getAbsolutePath());
		args.add(input.getAbsolutePath());
		
		CommandLine cmdLine = getCommand();
		for (String arg : args) {
			cmdLine.addArgument(arg);
		}
		
		// Starts from the full process environment and points LD_LIBRARY_PATH at the f3d folder so
		// its bundled libraries are found on Linux. The same folder is used as the working
		// directory.
		Map<String, String> env = new HashMap<>(System.getenv());
		LOGGER.debug("F3D path: " + f3d);
		Path libPath = Paths.get(f3d).getParent();
		LOGGER.debug("F3D lib: " + libPath);
		env.put("LD_LIBRARY_PATH", libPath.toString());
		for (Map.Entry<String, String> e : env.entrySet()) {
			LOGGER.debug(e.getKey() + ":" + e.getValue());
		}
		
		LOGGER.info("F3d command: " + cmdLine);
		try {
			DefaultExecutor executor = new DefaultExecutor();
			executor.setWorkingDirectory(libPath.toFile());
			int code = executor.execute(cmdLine, env);
			if (code != 0) { throw new HSException("F3D command failed with code: " + code); }
			// The image must be read before the finally block deletes the working folder that
			// holds the output.
			return ImageIO.read(output);
		} finally {
			cleanup();
		}
	}
	
	/**
	 * A forced delete removes the whole working folder, including fetched related files and the
	 * output image.
	 */
	private void cleanup() throws IOException {
		FileDeleteStrategy.FORCE.delete(tmpDir);
	}
	
	/**
	 * Looks first next to the jar or classes folder that Main was loaded from, then in the process
	 * working directory. If neither holds the binary, it throws.
	 */
	private String f3d() throws Exception {
		// first try the code source location
		CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
        File jarFile = new File(codeSource.getLocation().toURI().getPath());
        String programFolder = jarFile.getParentFile().getPath();
        String f3d = getF3dPath(programFolder);
        if (isF3dExist(f3d)) {
        	return f3d;
        }
        // second try user.dir as fallback
        programFolder = System.getProperty("user.dir");
        f3d = getF3dPath(programFolder);
        if (isF3dExist(f3d)) {
        	return f3d;
        }
        throw new Exception("F3d not found!");
	}
	
	private boolean isF3dExist(String fullPath){
		return new File(fullPath).exists();
	}
	
	/**
	 * Picks the bundled f3d path by operating system name. A name matching none of the three cases
	 * leaves the path empty, and a name matching more than one keeps the last match.
	 */
	private String getF3dPath(String programFolder){
		String f3d = "";
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			f3d = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-win64" + File.separator + "f3d.exe";
		}
		if (os.contains("mac")) {
			f3d = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-mac" + File.separator + "Libraries" + File.separator + "f3d";
		}
		if (os.contains("nix") || os.contains("nux")) {
			f3d = programFolder + File.separator + "f3d" + File.separator + "f3d-2.4.0-linux" + File.separator + "f3d";
		}
		return f3d;
	}
	
	/**
	 * On Linux, f3d runs under xvfb-run -a, which supplies a virtual X display on a free server
	 * number so rendering works without a screen. Windows and macOS run the binary directly.
	 */
	private CommandLine getCommand() throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		
		if (os.contains("win")) {
			return new CommandLine(f3d);
		}
		
		if (os.contains("mac")) {
			return new CommandLine(f3d);
		}
		
		if (os.contains("nix") || os.contains("nux")) {
			CommandLine cmd = new CommandLine("xvfb-run");
			cmd.addArgument("-a");
			cmd.addArgument(f3d);
			return cmd;
		}
		
		throw new Exception("OS not supported: " + os);
	}
	
	public File getTmpDir() { return tmpDir; }

	public int getHeight() { return height; }

	public void setHeight(int height) { this.height = height; }

	public int getWidth() { return width; }

	public void setWidth(int width) { this.width = width; }

	public int getAzimuth() { return azimuth; }

	public void setAzimuth(int azimuth) { this.azimuth = azimuth; }

	public int getElevation() { return elevation; }

	public void setElevation(int elevation) { this.elevation = elevation; }

}
