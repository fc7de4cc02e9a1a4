package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.TranscodingProfiles;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;
import com.obvedor.insync.ingest.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This task sends transcoding requests to Smithers.
 *
 */
public class TranscodeVideosTask extends AbstractTask {

  private static final Logger logger = LogManager.getLogger(TranscodeVideosTask.class);

  
  public static final String VIDEO_CHILDREN_PATH = "/fsxml/video/*[not(self::text())]";
  public static final String VIDEO_ID_PATH = "/fsxml/video/@id";
  public static final String TEMPLATE_PATH = "transcode-videos.xslt";

  private Document profilesDoc;
  private XMLUtils xmlUtils;
  private IngestState state;
  private JSONUtils jsonUtils;
  private Smithers smithers;

  private String rootDir;
  private JSONObject input;
  private List<InterpolatedIngestConfig> files;
  private String target;
  private String templateStr;
  private ArrayList<JSONObject> videos;
  // Nodes that have been added to Smithers and which should be deleted if this task is rolled back
  private LinkedList<String> insertedNodes = new LinkedList<String>();

  
  /**
   * Instantiate the transcode videos task.
   * @param rootDirSetting
   * @param inputSetting
   * @param filesSetting
   * @param targetSetting
   * @param profilesDoc
   * @param state
   * @param xmlUtils
   * @param jsonUtils
   * @param smithers
   * @param io
   */
  @Inject
  public TranscodeVideosTask(@Named("ROOT_DIR") ConfigSetting rootDirSetting,
      @Named("TRANSCODE_VIDEOS_INPUT") ConfigSetting inputSetting,
      @Named("TRANSCODE_VIDEOS_FILES") ConfigSetting filesSetting,
      @Named("TRANSCODE_VIDEOS_SMITHERS_TARGET") ConfigSetting targetSetting,
      @TranscodingProfiles Document profilesDoc, IngestState state, XMLUtils xmlUtils, JSONUtils jsonUtils,
      Smithers smithers, IO io) {

    this.rootDir = ConfigUtils.requiredString(rootDirSetting);
    this.input = jsonUtils.parseObject(ConfigUtils.requiredString(inputSetting));
    this.files = ConfigUtils.requiredConfigs(filesSetting);
    this.target = ConfigUtils.requiredString(targetSetting);

    try {
      // Any failure to read the template aborts construction.
      this.templateStr = io.readInputStreamToString(this.getClass().getResourceAsStream("/" + TEMPLATE_PATH));
    } catch (IOException e) {
      throw new RuntimeException("Could not load " + TEMPLATE_PATH);
    }

    this.profilesDoc = profilesDoc;
    this.xmlUtils = xmlUtils;
    this.state = state;
    this.jsonUtils = jsonUtils;
    this.smithers = smithers;
  }

  /**
   * Memoized list of video JSONObjects taken from the input.
   * @return
   */
  private ArrayList<JSONObject> getVideos() {
    // Config entries with an empty path are skipped, and a path that matches nothing adds no
    // videos. Every match must be a JSON object, or getJSONObject throws.
    if (videos == null) {
      videos = new ArrayList<JSONObject>();
      for (InterpolatedIngestConfig jsonPathConf : files) {
        String jsonPathStr = jsonPathConf.getString(".");
        logger.debug(MessageFormat.format("Retrieving videos with jsonPath \"{0}\".", jsonPathStr));
        if (!jsonPathStr.isEmpty()) {
          JSONArray parsed = jsonUtils.jsonPath(jsonPathStr, input).orElse(new JSONArray());
          for (int i = 0; i < parsed.length(); i++) {
            JSONObject o = parsed.getJSONObject(i);
            videos.add(o);
          }
        }
      }
    }
    return videos;
  }

  /**
   * Transform an XML video into a JSONObject file using base as default.
   * @param path              path to smithers xml video node
   * @param file              xmlnode. This node must be the rawvideo or original node
   * @param base              original file json object
   * @return
   * @throws XPathExpressionException 
   */
  private JSONObject transformXMLVideoToJSONFile(String path, Node file, JSONObject base) throws XPathExpressionException {
    // Copied through its string form so that base, which is reused for every related file, stays
    // unchanged.
    JSONObject newObject = new JSONObject(base.toString());

    logger.info("Using base = " + base.toString());

    // An XPath STRING result of a missing node is "", so the checks below treat absent and empty
    // properties the same way.
    String filePath = (String) xmlUtils.xpath("./properties/filename", file,
        XPathConstants.STRING);
    String fileTarget = (String) xmlUtils.xpath("./properties/target", file,
        XPathConstants.STRING);
    String width = (String) xmlUtils.xpath("./properties/wantedwidth", file,
        XPathConstants.STRING);
    String height = (String) xmlUtils.xpath("./properties/wantedheight", file,
        XPathConstants.STRING);
    String framerate = (String) xmlUtils.xpath("./properties/wantedframerate", file,
        XPathConstants.STRING);
    String videoBitrate = (String) xmlUtils.xpath("./properties/wantedbitrate", file,
        XPathConstants.STRING);
    String audioBitrate = (String) xmlUtils.xpath("./properties/wantedaudiobitrate", file,
        XPathConstants.STRING);
    String codec = (String) xmlUtils.xpath("./properties/format", file,
        XPathConstants.STRING);
    // For example, path "/t/video/42" and id "7" give "/t/video/42/rawvideo/7".
    String smithersRef = path + "/rawvideo/" + xmlUtils.xpath("@id", file,
          XPathConstants.STRING);

    String type = null;
    if (base.has("fileType")) {
      type = base.getString("fileType");
    }

    // File name taken from the node's filename property.
    String fileName = Paths.get(filePath).getFileName().toString();
    newObject.put("fileName", fileName);

    if (fileTarget != null && !fileTarget.isEmpty())
      newObject.put("target", fileTarget);
    // parseInt throws NumberFormatException on a non-integer value such as "720.0".
    if (width != null && !width.isEmpty())
      newObject.put("encodeWidth", Integer.parseInt(width));
    if (height != null && !height.isEmpty())
      newObject.put("encodeHeight", Integer.parseInt(height));
    if (codec != null && !codec.isEmpty())
      newObject.put("codecId", codec);

    if (videoBitrate != null && !videoBitrate.isEmpty())
      newObject.put("videoBitrate", Integer.parseInt(videoBitrate));
    if (audioBitrate != null && !audioBitrate.isEmpty())
      newObject.put("audioBitrate", Integer.parseInt(audioBitrate));

    // For a raw video the wanted framerate applies and originalFrameRate falls back to base's
    // frameRate. If base has neither key, base.get throws JSONException.
    if (type != null && type.equals("raw")) {
      if (framerate != null && !framerate.isEmpty())
        newObject.put("frameRate", Double.parseDouble(framerate));
      if (base.has("originalFrameRate")) {
        newObject.put("originalFrameRate", base.get("originalFrameRate"));
      } else {
        newObject.put("originalFrameRate", base.get("frameRate"));
      }
    } else { // We are not dealing with a raw video!
      if (base.has("frameRate")) {
        newObject.put("frameRate", base.get("frameRate"));
      }
      if (base.has("originalFrameRate")) {
        newObject.put("originalFrameRate", base.get("originalFrameRate"));
      }
    }

    newObject.put("smithersRef", smithersRef);
    // Always set, overriding any fileType copied from base.
    newObject.put("fileType", "mp4");

    return newObject;
  }

  /**
   * Transform the given videoJson so that its related field contains all
   * new videos that this templates create dynamically depending on the
   * videoJson's type.
   * @param videoJson
   * @return
   * @throws ParserConfigurationException
   * @throws TransformerException
   * @throws IOException
   * @throws SAXException
   * @throws XPathExpressionException
   * @throws URISyntaxException
   * @throws IngestException
   */
  private JSONObject transform(JSONObject videoJson) throws ParserConfigurationException,
      TransformerException, IOException, SAXException, XPathExpressionException, URISyntaxException,
      IngestException {

    StringWriter writer = new StringWriter();
    StreamResult streamResult = new StreamResult(writer);

    // The template reads all its input from parameters, so an empty document serves as the source.
    DOMSource empty = new DOMSource(xmlUtils.getEmptyDocument());

    JSONObject stateJson = new JSONObject(state.getValues());
    logger.info("Using the template = " + templateStr);

    InputStream is = IOUtils.toInputStream(templateStr);
    // The transformer is rebuilt from the template string on every call.
    Transformer t = xmlUtils.getTransformer(is);
    t.setParameter("stateJson", stateJson.toString());
    t.setParameter("videoJson", videoJson.toString());
    t.setParameter("smithersTarget", target);
    t.setParameter("root", this.rootDir);
    t.setParameter("transcodingProfiles", xmlUtils.toString(profilesDoc));
    t.transform(empty, streamResult);

    Document transformedXML = xmlUtils.toDocument(writer.toString());

    // Send to Smithers and get the smithers location of our new videos.
    String path = sendToSmithers(transformedXML);

    // Selects rawvideo nodes without an original descendant, so the original rendition is not
    // listed as a new file.
    NodeList added = (NodeList) xmlUtils.xpath("//rawvideo[not(.//original)]",
        transformedXML, XPathConstants.NODESET);

    JSONObject transformed = new JSONObject(videoJson.toString());
    JSONArray related = new JSONArray();
    transformed.put("related", related);

    for (int i = 0; i < added.getLength(); i++) {
      Node n = added.item(i);
      JSONObject json = transformXMLVideoToJSONFile(path, n, videoJson);

      // A file whose name equals the source video's name is the source itself and is left out of
      // related.
      if (!json.getString("fileName").equals(videoJson.get("fileName"))) {
        logger.info("Adding file: " + json.getString("fileName"));
        related.put(json);
      } else {
        logger.info("File: " + json.getString("fileName") + "is original!");
      }
    }

    return transformed;
  }

  private String sendToSmithers(Document doc) throws ParserConfigurationException,
      XPathExpressionException, TransformerException, URISyntaxException, IngestException, IOException {
    // Adding children to Smithers one by one adopts them into other documents, which removes them
    // from this one. Working on a clone keeps the caller's document whole for its later xpath.
    Document targetDoc = xmlUtils.cloneDocument(doc);

    // Extract id from video the node and prepare to send it to Smithers.
    String videoId = (String)xmlUtils.xpath(VIDEO_ID_PATH, targetDoc, XPathConstants.STRING);
    // Joined with the platform path separator. For example, target "/t" and id "42" give
    // "/t/video/42".
    String videosLoc = Paths.get(this.target, "video").toString();
    String videoLoc = Paths.get(videosLoc, videoId).toString();

    logger.info(MessageFormat.format("Trying to insert new node at \"{0}\".", videoLoc));

    // With no existing video the whole document is inserted at once; otherwise only the children
    // Smithers lacks are inserted.
    Document existing = smithers.get(videoLoc);

    logger.debug(MessageFormat.format("Existing video = \"{0}\".", this.xmlUtils.toString(existing)));
    if (existing == null) {
      // All we have to do is insert. So we append the document to videos target.
      logger.info(MessageFormat.format("Creating a new video node at \"{0}\" with content \"{1}\".", videosLoc,
          this.xmlUtils.toString(targetDoc)));
      smithers.insert(videosLoc, targetDoc);

      logger.debug(MessageFormat.format("Adding \"{0}\" to list of added nodes, so we can roll back if needed later.",
          videoLoc));
      // addFirst keeps the list newest first, so doRollback deletes nodes in the reverse of their
      // insertion order.
      this.insertedNodes.addFirst(videoLoc);

    } else {
      // Nodes under the video are added one by one.
      NodeList nodes = (NodeList) this.xmlUtils.xpath(VIDEO_CHILDREN_PATH, targetDoc, XPathConstants.NODESET);

      for (int i = 0; i < nodes.getLength(); i++) {
        Node childNode = nodes.item(i);

        // Get this node's id:
        String rawVideoId = (String) this.xmlUtils.xpath("@id", childNode, XPathConstants.STRING);

        // Matches an element with this id anywhere in the existing video, not only direct
        // children; such children are skipped and not sent again.
        String existingRawVidPath = String.format("//*[@id='%s']", rawVideoId);

        logger.debug(MessageFormat.format("Checking for existing rawvideos with xpath \"{0}\".", existingRawVidPath));
        if ((Boolean) this.xmlUtils.xpath(existingRawVidPath, existing, XPathConstants.BOOLEAN)) {
          continue;
        }

        // Wrap this childNode in a fsxml tag, as Smithers inserts require it.
        Document rawVidDoc = xmlUtils.getEmptyDocument();
        Element fsxmlNode = rawVidDoc.createElement("fsxml");
        rawVidDoc.appendChild(fsxmlNode);
        // adoptNode detaches childNode from targetDoc so it can be appended under the new fsxml
        // root.
        rawVidDoc.adoptNode(childNode);
        fsxmlNode.appendChild(childNode);
        String loc;
        // A properties node is inserted at the video itself; any other child goes under
        // videoLoc/<node name>.
        if (!childNode.getNodeName().equals("properties")) {
          loc = Paths.get(videoLoc, childNode.getNodeName()).toString();
        } else {
          loc = videoLoc;
        }

        logger.info(MessageFormat.format("Appending a \"{0}\" node to the video node at \"{1}\".",
            childNode.getNodeName(), loc));
        this.smithers.insert(loc, rawVidDoc);

        // the properties update the existing video: there is no node of their own to roll back
        if (!childNode.getNodeName().equals("properties")) {
          // For example, loc "/t/video/42/rawvideo" and id "3" give "/t/video/42/rawvideo/3".
          String rawVideoLoc = MessageFormat.format("{0}/{1}", loc, rawVideoId);
          logger.debug(
              MessageFormat.format("Adding \"{0}\" to list of added nodes, so we can roll back if needed later.",
                  rawVideoLoc));
          this.insertedNodes.addFirst(rawVideoLoc);
        }
      }
    }
    return videoLoc;
  }

  /**
   * Replaces vid in the given files array. The vid is used to determine which correct
   * replacement is needed, based on 2 constraints: the filename and the target destination.
   * @param files
   * @param vid
   * @return
   */
  private JSONArray replaceVideoIn(JSONArray files, JSONObject vid) {
    // Both keys are required; getString throws if the video or a file lacks either one.
    String fileName = vid.getString("fileName");
    String target = vid.getString("target");

    for (int i = 0; i < files.length(); i++) {
      JSONObject f = files.getJSONObject(i);
      if (f.getString("fileName").equals(fileName) && f.getString("target").equals(target)) {
        // Only the first file matching on both fileName and target is replaced. With no match,
        // files is returned unchanged and vid is not added.
        return files.put(i, vid);
      }
    }
    return files;
  }

  /**
   * Sends each video taken from the input to Smithers for transcoding and
   * contributes the input with the transformed videos.
   */
  @Override
  protected void apply() throws SAXException, IngestException, TransformerException, IOException,
      XPathExpressionException, URISyntaxException, ParserConfigurationException {

    // A shallow copy, so the memoized list itself is not changed; the JSON objects are shared.
    ArrayList<JSONObject> sortedVideos = (ArrayList<JSONObject>) getVideos().clone();
    logger.info(MessageFormat.format("Getting ready to add the following files to Smithers for transcoding: \"{0}\".",
        sortedVideos));

    // Throws JSONException when the input has no "upload" object.
    JSONObject upload = this.input.getJSONObject("upload");
    JSONArray files = new JSONArray();

    if (upload.has("files"))
      files = upload.getJSONArray("files");

    for (JSONObject videoJson : sortedVideos) {

      JSONObject transformed = transform(videoJson);

      logger.info("Transformed = " + jsonUtils.prettyPrint(transformed.toString()));
      files = replaceVideoIn(files, transformed);
    }

    // upload belongs to this.input, so this put also changes this.input.
    upload.put("files", files);
    
    JSONObject result = new JSONObject(this.input.toString());
    result.put("upload", upload);
    
    logger.info("RESULTING JSON = " + jsonUtils.prettyPrint(result.toString()));
    this.contribute(result.toString());
  }

  @Override
  public void doRollback() throws IngestException {
    // Runs newest first because inserts are kept with addFirst.
    for (String node : this.insertedNodes) {
      smithers.delete(node);
    }
  }

}
