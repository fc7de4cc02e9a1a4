package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.TranscodingProfiles;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;
import com.obvedor.insync.ingest.xml.XMLUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscodeVideosTask extends AbstractTask {
	// Path to the child nodes of the video node
	public static final String VIDEO_CHILDREN_PATH = "/fsxml/video/*[not(self::text())]";

	// Path to the id of the video node
	public static final String VIDEO_ID_PATH = "/fsxml/video/@id";

	// An xslt to transform a video JSON into a video fsxml with rawvideo nodes
	public static final String TEMPLATE_PATH = "transcode-videos.xslt";

	private Logger logger;

	// JSON paths to the videofiles to transcode
	private List<TemplatedIngestConfig> filePaths;

	// Smithers target path
	private String target;

	// The root dir on the filestore
	private String rootDir;

	// Transcoding profiles to use in fsxml
	private Document profilesDoc;

	// Input JSON - mutated
	private JSONObject inputJSON;

	// XML functionality
	private XMLUtils xmlUtils;
	private Smithers smithers;
	private IngestState state;
	private JSONUtils jsonUtils;
	private IO io;
	private String templateStr;
	
	// Nodes that have been added to Smithers and which should be deleted if this task is rolled back
	private LinkedList<String> insertedNodes;
	
	// JSONized videos
	private ArrayList<JSONObject> videos;

	@Inject
	public TranscodeVideosTask(IngestLoggerService loggerService,
							   IO io,
							   @Named("ROOT_DIR") ConfigSetting rootDir,
							   @Named("TRANSCODE_VIDEOS_INPUT") ConfigSetting input,
							   @Named("TRANSCODE_VIDEOS_FILES") ConfigSetting filesSetting,
							   @Named("TRANSCODE_VIDEOS_SMITHERS_TARGET") ConfigSetting targetSetting,
							   @TranscodingProfiles Document profilesDoc,
							   IngestState state,
							   CloseableHttpClient client,
							   XMLUtils xmlUtils,
							   JSONUtils jsonUtils,
							   Smithers smithers) {

		this.logger = loggerService.get(this.getClass());
		this.inputJSON = jsonUtils.parseObject(input.asString());
		this.filePaths = filesSetting.asConfigList();
		this.target = targetSetting.asString();
		logger.info("Getting video transformer template from " + TEMPLATE_PATH);
		this.templateStr =io.readInputStreamToString(getClass().getResourceAsStream(TEMPLATE_PATH));
		this.profilesDoc = profilesDoc;
		this.xmlUtils = xmlUtils;
		this.state = state;
		this.jsonUtils = jsonUtils;
		this.smithers = smithers;
		this.rootDir = rootDir.asString();
		this.insertedNodes = new LinkedList<String>();
		this.io = io;
	}

	////////////////
	// Private Utilities
	///////////////

	private ArrayList<JSONObject> getVideos() {
		/// Find all videofiles that should be transcoded in the JSON.
		// "filePaths" should be a list of JSON paths which can reference
		// videofiles to transcode. Therefor we need to query the JSON for each
		// of those paths and they should be put into a list. If it is an Object
		// it means only one videofile was found and the object can just be
		// added as is. In case it is a JSONArray the individual
		// objects should be unpacked into the list.
		if (this.videos == null) {
			this.videos = new ArrayList<>();
			for (TemplatedIngestConfig jsonPathConf : this.filePaths) {
				String jsonPathStr = jsonPathConf.getString(".");
				logger.debug(MessageFormat.format("Retrieving videos with jsonPath \"{0}\".", jsonPathStr));
				if (!jsonPathStr.isEmpty()) {
					Object parsed = null;
					try {
						parsed = this.jsonUtils.jsonPath(jsonPathStr, this.inputJSON);
					} catch (UncheckedIngestException e) {
						logger.info(MessageFormat.format("No files found for \"{0}\".", jsonPathStr));
					}
					if (parsed instanceof JSONObject) {
						this.videos.add((JSONObject)parsed);
					} else if (parsed instanceof JSONArray) {
						JSONArray arr = (JSONArray)parsed;
						for (int i = 0; i < arr.length(); i++) {
							// getJSONObject throws if an array element is not an object.
							JSONObject o = arr.getJSONObject(i);
							this.videos.add(o);
						}
					}
				}
			}
		}
		return this.videos;
	}
	
	private JSONObject transformXMLVideoToJSONFile(String path, Node file, JSONObject base) {
		// Round-trip through a string so the caller's base object is never changed.
		JSONObject newObject = new JSONObject(base.toString());
		logger.info("Using base = " + base.toString());
		String filePath = (String)xmlUtils.xpath("./properties/filename", file, XPathConstants.STRING);
		String fileTarget = (String)xmlUtils.xpath("./properties/target", file, XPathConstants.STRING);
		String width = (String)xmlUtils.xpath("./properties/wantedwidth", file, XPathConstants.STRING);
		String height = (String)xmlUtils.xpath("./properties/wantedheight", file, XPathConstants.STRING);
		String framerate = (String)xmlUtils.xpath("./properties/wantedframerate", file, XPathConstants.STRING);
		String videoBitrate = (String)xmlUtils.xpath("./properties/wantedbitrate", file, XPathConstants.STRING);
		String audioBitrate = (String)xmlUtils.xpath("./properties/wantedaudiobitrate", file, XPathConstants.STRING);
		String codec = (String)xmlUtils.xpath("./properties/format", file, XPathConstants.STRING);
		// For example, path "T/video/V" and id "2" give "T/video/V/rawvideo/2".
		String smithersRef = path + "/rawvideo/" + xmlUtils.xpath("@id", file, XPathConstants.STRING);
		String type = null;
		if (base.has("fileType")) {
			type = base.getString("fileType");
		}
		
		Path p = Paths.get(filePath);
		// Only the last path element is kept, e.g. "a/b/clip.mp4" becomes "clip.mp4".
		String fileName = p.getFileName().toString();
		newObject.put("fileName", fileName);
		if (fileTarget != null && !fileTarget.isEmpty()) {
			newObject.put("target", fileTarget);
		}
		if (width != null && !width.isEmpty()) {
			// Integer.parseInt throws on non-integer text such as "1280.0". Non-empty width,
			// height and bitrate values must be whole numbers.
			newObject.put("encodeWidth", Integer.parseInt(width));
		}
		if (height != null && !height.isEmpty()) {
			newObject.put("encodeHeight", Integer.parseInt(height));
		}
		if (codec != null && !codec.isEmpty()) {
			newObject.put("codecId", codec);
		}
		if (videoBitrate != null && !videoBitrate.isEmpty()) {
			newObject.put("videoBitrate", Integer.parseInt(videoBitrate));
		}
		if (audioBitrate != null && !audioBitrate.isEmpty()) {
			newObject.put("audioBitrate", Integer.parseInt(audioBitrate));
		}
		// Set the frameRate.
		// If the source is a raw file, use the wanted frameRate of the new
		// video (if any) and keep the source's originalFrameRate, falling
		// back to the source's frameRate.
		// Otherwise keep the source file's frameRate and originalFrameRate.
		if (type != null && type.equals("raw")) {
			if (framerate != null && !framerate.isEmpty()) {
				newObject.put("frameRate", Double.parseDouble(framerate));
			}
			if (base.has("originalFrameRate")) {
				newObject.put("originalFrameRate", base.get("originalFrameRate"));
			} else {
				// JSONObject.get throws when the key is absent. A raw source must therefore carry
				// frameRate or originalFrameRate.
				newObject.put("originalFrameRate", base.get("frameRate"));
			}
		} else {
			if (base.has("frameRate")) {
				newObject.put("frameRate", base.get("frameRate"));
			}
			if (base.has("originalFrameRate")) {
				newObject.put("originalFrameRate", base.get("originalFrameRate"));
			}
		}

		newObject.put("smithersRef", smithersRef);
		// Every produced file is labelled mp4, whatever the source type.
		newObject.put("fileType", "mp4");
		return newObject;
	}

	// Builds the video fsxml from the template, stores it in Smithers and
	// returns a copy of the video JSON with the resulting rawvideos as
	// "related" files.
	private JSONObject transform(JSONObject videoJson) {
		StringWriter writer = new StringWriter();
		StreamResult streamResult = new StreamResult(writer);
		// The template reads all of its input from parameters, so the source document is empty.
		DOMSource empty = new DOMSource(xmlUtils.getEmptyDocument());
		JSONObject stateJson = new JSONObject(state.getValues());

		logger.info("Using the template = " + this.templateStr);
		InputStream is = IOUtils.toInputStream(this.templateStr);
		Transformer t = xmlUtils.getTransformer(is);

		t.setParameter("stateJson", stateJson.toString());
		t.setParameter("videoJson", videoJson.toString());
		t.setParameter("smithersTarget", this.target);
		t.setParameter("root", this.rootDir);
		t.setParameter("transcodingProfiles", xmlUtils.toString(profilesDoc));

		try {
			t.transform(empty, streamResult);
		} catch (TransformerException e) {
			throw new UncheckedIngestException(e);
		}

		Document transformedXML = xmlUtils.toDocument(writer.toString());
		// Returns the video location whether the node was created or extended, and it is used as
		// the base for smithersRef.
		String path = sendToSmithers(transformedXML);
		
		// Rawvideos holding an "original" descendant are left out. Only the remaining ones become
		// related files.
		NodeList added = (NodeList)xmlUtils.xpath("//rawvideo[not(.//original)]", transformedXML, XPathConstants.NODESET);
		JSONObject transformed = new JSONObject(videoJson.toString());
		JSONArray related = new JSONArray();
		transformed.put("related", related);
		for (int i = 0; i < added.getLength(); i++) {
			Node n = added.item(i);
			JSONObject json = transformXMLVideoToJSONFile(path, n, videoJson);
			// A rawvideo whose file name matches the source's is the source itself, so it is not
			// listed as related.
			if (!json.getString("fileName").equals(videoJson.get("fileName"))) {
				logger.info("Adding file: " + json.getString("fileName"));
				related.put(json);
			} else {
				logger.info("File: " + json.getString("fileName") + "is original!");
			}
		}
		return transformed;
	}

	private String sendToSmithers(Document doc) {
		// Work on a clone because adoptNode below detaches children from this document. The caller
		// still runs XPath over the original afterwards, so moving nodes out of it would lose
		// rawvideos from the "related" list.
		Document targetDoc = xmlUtils.cloneDocument(doc);
		try {
			String videoId = (String)xmlUtils.xpath(VIDEO_ID_PATH, targetDoc, XPathConstants.STRING);
			
			String videosLoc = Paths.get(this.target, "video").toString();
			String videoLoc = Paths.get(videosLoc, videoId).toString();

			logger.info(MessageFormat.format("Trying to insert new node at \"{0}\".", videoLoc));

			Document existing = smithers.get(videoLoc);
			logger.debug(MessageFormat.format("Existing video = \"{0}\".", xmlUtils.toString(existing)));
			if (existing == null) {
				logger.info(MessageFormat.format("Creating a new video node at \"{0}\" with content \"{1}\".", videosLoc, xmlUtils.toString(targetDoc)));

				smithers.insert(videosLoc, targetDoc);
				// Prepend the inserted path to the list of inserted nodes so
				// the node can be rolled back later if needed.
				logger.debug(MessageFormat.format("Adding \"{0}\" to list of added nodes, so we can roll back if needed later.", videoLoc));
				// addFirst keeps the list newest-first, so doRollback deletes nodes in reverse
				// order of insertion.
				this.insertedNodes.addFirst(videoLoc);
			} else {
				NodeList nodes = (NodeList)xmlUtils.xpath(VIDEO_CHILDREN_PATH, targetDoc, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node childNode = nodes.item(i);
					String rawVideoId = (String)xmlUtils.xpath("@id", childNode, XPathConstants.STRING);
					String existingRawVidPath = String.format("//*[@id='%s']", rawVideoId);

					logger.debug(MessageFormat.format("Checking for existing rawvideos with xpath \"{0}\".", existingRawVidPath));
					// A child whose id already appears anywhere under the existing video is
					// skipped. This keeps a rerun from inserting the same rawvideo twice.
					if ((Boolean)xmlUtils.xpath(existingRawVidPath, existing, XPathConstants.BOOLEAN)) {
						continue;
					}

					// Move the child node out of the cloned document into its own fsxml document.
					Document rawVidDoc = xmlUtils.getEmptyDocument();
					Element fsxmlNode = rawVidDoc.createElement("fsxml");
					rawVidDoc.appendChild(fsxmlNode);
					// adoptNode removes the child from the cloned document before it is appended
					// under the new fsxml root.
					rawVidDoc.adoptNode(childNode);
					fsxmlNode.appendChild(childNode);
					String loc;
					if (childNode.getNodeName().equals("properties")) {
						// Properties are written onto the video node itself. Because they have no
						// path of their own, they are not recorded for rollback.
						loc = videoLoc; // Working around that "properties" isn't a nodeset.
					} else {
						loc = Paths.get(videoLoc, childNode.getNodeName()).toString();
					}
					logger.info(MessageFormat.format("Appending a \"{0}\" node to the video node at \"{1}\".", childNode.getNodeName(), loc));

					smithers.insert(loc, rawVidDoc);

					// the properties update the existing video: there is no node of their own to roll back
					if (!childNode.getNodeName().equals("properties")) {
						// For example, loc "T/video/V/rawvideo" and id "3" give
						// "T/video/V/rawvideo/3", the node to delete on rollback.
						String rawVideoLoc = MessageFormat.format("{0}/{1}", loc, rawVideoId);

						logger.debug(MessageFormat.format("Adding \"{0}\" to list of added nodes, so we can roll back if needed later.", rawVideoLoc));

						this.insertedNodes.addFirst(rawVideoLoc);
					}
				}
			}
			return videoLoc;
		} catch (DOMException e) {
			throw new UncheckedIngestException(e);
		}
	}

	// Replaces the first element in "files" that has the same "fileName"
	// and "target" as "vid" with vid.
	private JSONArray replaceVideoIn(JSONArray files, JSONObject vid) {
		// getString throws if vid lacks fileName or target. Every entry in files must have both as
		// well.
		String fileName = vid.getString("fileName");
		String target = vid.getString("target");

		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);

			if (f.getString("fileName").equals(fileName) && f.getString("target").equals(target)) {
				// JSONArray.put returns the same array, so callers can keep using the return
				// value.
				return files.put(i, vid);
			}
		}

		// When nothing matches, files is returned unchanged. The video is not appended.
		return files;
	}

	private JSONObject findVideo(Predicate<JSONObject> pred) {
		for (JSONObject vid : this.getVideos()) {
			if (pred.test(vid)) {
				return vid;
			}
		}
		return null;
	}

	////////////////
	// Runables
	////////////////
	@Override
	public void doRollback() {
		// Runs newest-first, so rawvideos appended to an existing video are deleted before
		// anything inserted earlier. Only nodes this instance inserted are touched.
		for (String node : this.insertedNodes) {
			smithers.delete(node);
		}
	}

	@Override
	protected void apply() {
		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> sortedVideos = (ArrayList<JSONObject>)this.getVideos().clone();

		logger.info(MessageFormat.format("Getting ready to add the following files to Smithers for transcoding: \"{0}\".", sortedVideos));

		// Throws if the input has no "upload" object. Because upload is shared with inputJSON, the
		// put below also changes inputJSON.
		JSONObject upload = this.inputJSON.getJSONObject("upload");
		JSONArray files = new JSONArray();
		if (upload.has("files")) {
			files = upload.getJSONArray("files");
		}

		for (JSONObject videoJson : sortedVideos) {
			// A raw video with no Delivery video of the same fileBase is marked for online
			// transcoding. This is set before transform so the template sees it in videoJson.
			if (videoJson.getString("target").contains("Raw/video")){
				String fileBase = videoJson.getString("fileBase");
				JSONObject transcoded = this.findVideo((v) ->
					v.getString("target").startsWith("Delivery/video") && v.getString("fileBase").equals(fileBase));

				if (transcoded == null) {
					logger.info("There is no transcoded video for " + videoJson.getString("fileName") + ", so adding a trancodingAction.");
					videoJson.put("transcodingAction", "Online");
				}
			}

			JSONObject transformed = transform(videoJson);
			logger.info("Transformed = " + this.jsonUtils.prettyPrint(transformed.toString()));
			files = replaceVideoIn(files, transformed);
		}
		upload.put("files", files);

		JSONObject result = new JSONObject(this.inputJSON.toString());
		result.put("upload", upload);

		logger.info("RESULTING JSON = " + this.jsonUtils.prettyPrint(result.toString()));
		this.contribute(result.toString());
	}
}
