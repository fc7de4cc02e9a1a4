<?xml version="1.0" encoding="UTF-8"?>
<!--
  Builds the Smithers video node of one ingested video: its original rawvideo and one rawvideo
  per transcoding profile, each with the properties the transcoder reads.
  Parameters are set by TranscodeVideosTask.
-->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

	<!-- the ingest state as JSON -->
	<xsl:param name="stateJson" as="xs:string" select="'{}'"/>
	<!-- the video of the ingest document as JSON: fileName, target -->
	<xsl:param name="videoJson" as="xs:string"/>
	<!-- the Smithers path the video is stored under -->
	<xsl:param name="smithersTarget" as="xs:string"/>
	<!-- the root folder of the files -->
	<xsl:param name="root" as="xs:string"/>
	<!-- the transcoding profiles: an fsxml document of nodes with properties -->
	<xsl:param name="transcodingProfiles" as="xs:string"/>

	<xsl:template match="/">
		<xsl:variable name="video" select="parse-json($videoJson)"/>
		<xsl:variable name="name" select="replace($video?fileName, '\.[^.]*$', '')"/>
		<xsl:variable name="folder" select="string-join(($root, $video?target), '/')"/>
		<fsxml>
			<video id="{replace($name, '[^A-Za-z0-9_-]', '_')}">
				<properties>
					<smithers><xsl:value-of select="$smithersTarget"/></smithers>
				</properties>
				<rawvideo id="1">
					<properties>
						<original>true</original>
						<filename><xsl:value-of select="concat($folder, '/', $video?fileName)"/></filename>
						<target><xsl:value-of select="$video?target"/></target>
					</properties>
				</rawvideo>
				<xsl:for-each select="parse-xml($transcodingProfiles)/fsxml/*[@id]">
					<rawvideo id="{position() + 1}">
						<properties>
							<filename><xsl:value-of select="concat($folder, '/', $name, '_', @id, '.mp4')"/></filename>
							<target><xsl:value-of select="$video?target"/></target>
							<xsl:copy-of select="properties/(wantedwidth, wantedheight, wantedframerate,
									wantedbitrate, wantedaudiobitrate, format)"/>
						</properties>
					</rawvideo>
				</xsl:for-each>
			</video>
		</fsxml>
	</xsl:template>

</xsl:stylesheet>
