package com.obvedor.insync.ingest.task.concrete;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.AbstractTask;
import com.obvedor.insync.ingest.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class EXIFPhotoTask extends AbstractTask {
	private static final Logger logger = LogManager.getLogger(EXIFPhotoTask.class);
	private ConfigSetting locationSetting;
	private JSONObject input;
	private JSONUtils jsonUtils;
	private List<InterpolatedIngestConfig> files;
	private ArrayList<JSONObject> photos;
	
	@Inject
	public EXIFPhotoTask(@Named("PHOTOS_LOCATION") ConfigSetting locationSetting,
			@Named("PHOTOS_INPUT") ConfigSetting inputSetting,
			@Named("PHOTOS_FILES") ConfigSetting filesSetting) {
		this.locationSetting = locationSetting;
		this.input = jsonUtils.parseObject(ConfigUtils.requiredString(inputSetting));
		this.files = ConfigUtils.requiredConfigs(filesSetting);
	}

	private ArrayList<JSONObject> getPhotos() {
		if (photos == null) {
			photos = new ArrayList<JSONObject>();
			for (InterpolatedIngestConfig jsonPathConf : files) {
				String jsonPathStr = jsonPathConf.getString(".");
				logger.debug(MessageFormat.format(
						"Retrieving photos with jsonPath \"{0}\".", jsonPathStr));
				if (!jsonPathStr.isEmpty()) {
					JSONArray parsed = (JSONArray) jsonUtils.jsonPath(
							jsonPathStr, input)
							.orElse(new JSONArray());
					for (int i = 0; i < parsed.length(); i++) {
						JSONObject o = parsed.getJSONObject(i);
						photos.add(o);
					}
				}
			}
		}
		return photos;
	}
	
	private JSONObject transform(JSONObject photoJson) throws IOException, ImageProcessingException, IngestException {
		Path location = locationSetting.asPath().orElseThrow(
				() -> new IngestException("No location specified at "
						+ locationSetting.getPath()));
		
		String name = photoJson.getString("FileName");
		Path relativePath = Paths.get(name);
		Path absolutePath = location.resolve(relativePath);
		if (!absolutePath.toAbsolutePath().normalize()
				.startsWith(location.toAbsolutePath().normalize())) {
			throw new IngestException("Path \"" + absolutePath
					+ "\" is outside of directory \"" + location + "\"");
		}
		if (!absolutePath.toFile().exists()) {
			throw new IngestException(
					MoveFilesTaskExceptionType.SRC_FILE_NOT_EXISTS).set("file",
					absolutePath);
		}
		
		File photoFile = absolutePath.toFile();
		Metadata metadata = ImageMetadataReader.readMetadata(photoFile);
		Directory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
		Date date = directory != null
				? directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL) : null;
		if (date != null) {
			logger.info("File {} has the following EXIF date {}", name, date.getTime()); 
		}
		
		JSONObject transformed = new JSONObject(
				photoJson.toString());
		
		return transformed;
	}

	@Override
	protected void apply() throws ImageProcessingException, IOException, IngestException {
		ArrayList<JSONObject> sortedPhotos = (ArrayList<JSONObject>) getPhotos().clone();
		logger.info(MessageFormat.format(
				"Getting ready to check the following photos for EXIF data: \"{0}\".",
				sortedPhotos));

		
		JSONObject upload = input.getJSONObject("upload");
		JSONArray files = new JSONArray();
		if (upload.has("files")) {
			files = upload.getJSONArray("files");
		}

		for (JSONObject photoJson : sortedPhotos) {
			JSONObject transformed = transform(photoJson);
			logger.info("Transformed = " + jsonUtils.prettyPrint(transformed.toString()));
		}
		upload.put("files", files);

		JSONObject result = new JSONObject(input.toString());
		result.put("upload", upload);
		logger.info("RESULTING JSON = "
				+ jsonUtils.prettyPrint(result.toString()));
		contribute(result.toString());
	}
}
