/*
 * Reads the photo entries picked out of a JSON input by configured JSON paths. Each entry that has
 * no "synchronisation" object gets recording start and end times taken from its image file's EXIF
 * data. apply collects the entries through getPhotos, which builds its list once and keeps it, and
 * sends each entry that lacks timing through transform. replacePhotoIn then writes the result back
 * into the upload's files array, matching on fileName and target. Photo files are resolved against
 * the configured location and must stay inside it, and the updated input is handed on as a JSON
 * string.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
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
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EXIFPhotoTask extends AbstractTask {
	private static final Logger logger = LogManager.getLogger(EXIFPhotoTask.class);
	private ConfigSetting locationSetting;
	private JSONObject input;
	private JSONUtils jsonUtils;
	private List<InterpolatedIngestConfig> files;
	/**
	 * Null until the first getPhotos call fills it; later calls return the same list.
	 */
	private ArrayList<JSONObject> photos;
	private TimeZone defaultTimeZone;
	private DateFormat defaultDateFormat;

	@Inject
	public EXIFPhotoTask(@Named("PHOTOS_LOCATION") ConfigSetting locationSetting, @Named("PHOTOS_INPUT") ConfigSetting inputSetting, @Named("PHOTOS_FILES")ConfigSetting filesSetting, JSONUtils jsonUtils) {

		this.locationSetting = locationSetting;
		this.input = jsonUtils.parseObject(ConfigUtils.requiredString(inputSetting));
		this.files = ConfigUtils.requiredConfigs(filesSetting);
		this.jsonUtils = jsonUtils;

		this.defaultTimeZone = TimeZone.getTimeZone("UTC");
		// No zone is set on this format, so it prints in the JVM default zone. The four zeros are
		// literal text, so 123 ms prints as ".1230000" followed by an offset such as "Z" or
		// "+02:00".
		this.defaultDateFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS0000XXX");
	}

	private ArrayList<JSONObject> getPhotos(){
		if(photos == null){
			photos = new ArrayList<JSONObject>();
			for(InterpolatedIngestConfig jsonPathConf: files){
				String jsonPathStr = jsonPathConf.getString(".");
				logger.debug(MessageFormat.format("Retrieving photos with jsonPath \"{0}\".", jsonPathStr));
				// Empty paths are skipped, and a path with no match adds nothing because it falls
				// back to an empty array.
				if (!jsonPathStr.isEmpty()) {
					JSONArray parsed = jsonUtils.jsonPath(jsonPathStr, this.input).orElse(new JSONArray());

					for(int i = 0; i < parsed.length(); i++){
						// Throws if a matched element is not a JSON object.
						JSONObject o = parsed.getJSONObject(i);
						photos.add(o);
					}
				}
			}
		}
		return photos;
	}

	private JSONObject transform(JSONObject photoJson) throws IOException, ImageProcessingException, IngestException{
		// Construct the absolute source path.
		Path location = locationSetting.asPath().orElseThrow(() -> new IngestException("No location specified at " + locationSetting.getPath()));
		String name = photoJson.getString("fileName");
		Path relativePath = Paths.get(name);
		Path basePath = location.toAbsolutePath().normalize();
		// Both paths are normalized before the prefix check, so names that climb out of the
		// location are caught. For example, base /data with "../etc/a.jpg" resolves to /etc/a.jpg
		// and is rejected.
		Path absolutePath = basePath.resolve(relativePath).normalize();

		if (!absolutePath.startsWith(basePath)) {
			throw new IngestException("File " + name + " is not located within " + location);
		}

		if (!absolutePath.toFile().exists()) {
			throw new IngestException(MoveFilesTaskExceptionType.SRC_FILE_NOT_EXISTS).set("file", absolutePath);
		}

		File photoFile = absolutePath.toFile();

		Metadata metadata;
		// Any failure while reading logs the error and returns the entry unchanged, so it stays
		// without a synchronisation object.
		try{
			metadata = ImageMetadataReader.readMetadata(photoFile);
		}catch(ImageProcessingException e){
			logger.error("Could not extract EXIF metdata from " + name);
			return photoJson;
		}catch(Throwable e){
			logger.error("Could not extract EXIF metdata from " + name, e);
			return photoJson;
		}
		Date date = null;

		try{

			// Date is reassigned for each ExifSubIFDDirectory, so the last such directory decides
			// the result, even when its date is null.
			for (Directory directory : metadata.getDirectories())
			{
				if(directory instanceof ExifIFD0Directory) continue;
				if(!(directory instanceof ExifSubIFDDirectory)) continue;
				String subsecond =  null;
				// Subsecond text is taken in this order: original, then digitized, then general.
				if(directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME_ORIGINAL) != null){
					 subsecond = directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME_ORIGINAL);
				} else if(directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME_DIGITIZED) != null){
					subsecond=	directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME_DIGITIZED);
				} else if(directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME) != null){
					subsecond=	directory.getString(ExifDirectoryBase.TAG_SUBSECOND_TIME);
				}
				// Combines DateTimeOriginal with the chosen subsecond, using UTC as the zone for
				// the parsed time.
				date = directory.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL, subsecond, defaultTimeZone);
			}
		}catch(Exception e){
			// Only the message is logged, and any date found before the failure is kept.
			logger.error(e.getMessage());
		}

		if(date != null){
			logger.info(MessageFormat.format("File {0} has the following EXIF date {1}",name, date.toString()));

			// Works on a copy so the entry passed in is not modified.
			JSONObject transformed = new JSONObject(photoJson.toString());

			try{
				// Throws JSONException when the key is missing or is not an object; the catch then
				// creates a fresh object. Start and end always get the same instant.
				JSONObject synchronisation = transformed.getJSONObject("synchronisation");
				synchronisation.put("dateTimeRecordingStart", this.defaultDateFormat.format(date));
				synchronisation.put("dateTimeRecordingEnd", this.defaultDateFormat.format(date));
			}catch(JSONException e){
				JSONObject synchronisation = new JSONObject();
				transformed.put("synchronisation", synchronisation);
				synchronisation.put("dateTimeRecordingStart", this.defaultDateFormat.format(date));
				synchronisation.put("dateTimeRecordingEnd", this.defaultDateFormat.format(date));
			}
			return transformed;
		}else{
			logger.info(MessageFormat.format("Could not extract EXIF date from file {0}",name));
			return photoJson;	
		}
	}

	/**
	 * Replaces the first entry whose fileName and target both match. With no match the array comes
	 * back unchanged and the transformed photo is dropped. Every element must have both keys, or
	 * getString throws.
	 */
	private JSONArray replacePhotoIn(JSONArray files, JSONObject photo){
		String fileName = photo.getString("fileName");
		String target = photo.getString("target");
		for(int i = 0; i < files.length();i++){
			JSONObject f = files.getJSONObject(i);
			if(f.getString("fileName").equals(fileName) && f.getString("target").equals(target)){
				return files.put(i, photo);
			}
		}
		return files;
	}

	@Override
	protected void apply() throws ImageProcessingException, IOException, IngestException{
		logger.info("Starting EXIFPhotoTask");

		// A shallow clone, so the JSONObjects inside are the same ones that getPhotos holds.
		ArrayList<JSONObject> sortedPhotos = (ArrayList<JSONObject>) this.getPhotos().clone();

		logger.info(MessageFormat.format("Getting ready to check the following photos for EXIF data: \"{0}\".", sortedPhotos));

		// Throws if the input has no "upload" object.
		JSONObject upload = this.input.getJSONObject("upload");
		JSONArray files = new JSONArray();
		if(upload.has("files")){
			files = upload.getJSONArray("files");
		}

		for(JSONObject photoJson: sortedPhotos){
			try{
				// An entry that already has synchronisation is left as it is.
				photoJson.getJSONObject("synchronisation");
			}catch(JSONException e){
				// could not find synchronisation, transform
				JSONObject transformed = transform(photoJson);
				files = replacePhotoIn(files, transformed);
			}	
		}
		upload.put("files", files);
		// upload was already changed in place inside input; the copy makes result a separate
		// object from input.
		JSONObject result = new JSONObject(this.input.toString());

		result.put("upload", upload);

		logger.info("RESULTING JSON = "+jsonUtils.prettyPrint(result.toString()));
		contribute(result.toString());
	}
}
