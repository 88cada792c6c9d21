package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.service.ExcLicenseCheckService;
import com.syritix.confluence.plugin.excellentable.settings.service.CustomSettingsService;
import com.syritix.service.excellentable.exc_io.model.ExportOutputType;
import com.syritix.service.excellentable.exc_io.parser.ImageProvider;
import com.syritix.service.excellentable.exc_io.parser.JsonHtmlParser;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HtmlParserServiceImpl implements HtmlParserService{

    private final ExecutorServiceManager<String> executorServiceManager;
    final static Logger LOGGER = LoggerFactory.getLogger(HtmlParserServiceImpl.class);
    /**
     * Compared with entity.length(), a count of UTF-16 chars. Entities longer than this get no
     * export attempt.
     */
    private static final int MAX_UNCOMPRESSED_STRING_SIZE_FOR_2GB_INSTANCE = 5000000;
    /**
     * At or below this length the parse runs inline. Above it, the parse goes through the executor
     * and can time out.
     */
    private static final int MAXIMUM_SINGLE_INSTANCE_THREAD = 1100000;
    private final CustomSettingsService customSettingsService;
    private final ExcLicenseCheckService excLicenseCheckService;
    private final ApplicationProperties applicationProperties;
    private final AttachmentManager attachmentManager;
    private final I18nResolver i18nResolver;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    /**
     * Filled on the first getExcCss call, or replaced through setExcCss.
     */
    private String excCss;

    @Autowired
    public HtmlParserServiceImpl(ExecutorServiceManager<String> executorServiceManager, CustomSettingsService customSettingsService,
      ExcLicenseCheckService excLicenseCheckService, @ComponentImport ApplicationProperties applicationProperties,
      @ComponentImport AttachmentManager attachmentManager, @ComponentImport I18nResolver i18nResolver,
      @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager) {
        this.executorServiceManager = executorServiceManager;
        this.customSettingsService = customSettingsService;
        this.excLicenseCheckService = excLicenseCheckService;
        this.applicationProperties = applicationProperties;
        this.attachmentManager = attachmentManager;
        this.i18nResolver = i18nResolver;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    public String getExcCss() {
        // The template is rendered once per instance and reused after that.
        if (excCss == null) {
            excCss = VelocityUtils.getRenderedTemplate("template/excellentable-html-css.vm", MacroUtils.createDefaultVelocityContext());
        }
        return excCss;
    }

    public void setExcCss(String excCss) {
        this.excCss = excCss;
    }

    @Nullable
    @Override
    public String getHtmlExport(String entity, Boolean isEvaluation, String evalMessage, Boolean includeImages, URL baseUrl, ExportOutputType outputType, String excellentableId) {
        //Checking the size of the JSON String. If JSON size is more than 5MB limit, skipping to execute JSON parsing job.
        long entityLengthInBytes = entity.length();
        if (entityLengthInBytes > MAX_UNCOMPRESSED_STRING_SIZE_FOR_2GB_INSTANCE)
            return null;
        String css;
        String fontsCss;
        // use different font definition for pdf
        if(ExportOutputType.PDF == outputType){
            // The PDF path touches the file system on every call, but it only copies font files
            // that are not already on disk.
            fontsCss = getFontsFaceCss();
        } else {
            fontsCss = getFontLinkTag();
        }
        css = getExcCss();
        LOGGER.debug("Excellentable JSON size is within the limit for max uncompressed string size of {} bytes, hence making the method call directly for html export ", MAX_UNCOMPRESSED_STRING_SIZE_FOR_2GB_INSTANCE);
        String sheets;
        boolean isHideHeaderOn = customSettingsService.isHideHeadersOn(excellentableId);
        // Image links are replaced before either parse path runs, so both paths receive the same
        // rewritten entity.
        String newEntity = ImageProvider.replaceLinkWithImages(entity, attachmentManager, pageManager, permissionManager);
        if (entityLengthInBytes <= MAXIMUM_SINGLE_INSTANCE_THREAD){
            LOGGER.debug("Excellentable JSON size is within the limit single thread {}", MAXIMUM_SINGLE_INSTANCE_THREAD );  
            // The evaluation flag passed to the parser comes from
            // excLicenseCheckService.isEvaluation(), not from the isEvaluation argument.
            sheets = JsonHtmlParser.getHTML(newEntity, excLicenseCheckService.isEvaluation(), evalMessage, isHideHeaderOn, outputType);
        } else {
            LOGGER.debug("Excellentable JSON size is greater the limit single thread {}", MAXIMUM_SINGLE_INSTANCE_THREAD );
            // The task runs on the single shared thread, so concurrent large exports wait in turn.
            // The result may come back as "RequestTimeOut" or null.
            Callable<String> task = () -> JsonHtmlParser.getHTML(newEntity, excLicenseCheckService.isEvaluation(), evalMessage, isHideHeaderOn, outputType);
            sheets = executorServiceManager.executeTask(task);
        }

        // The blank check runs first. The timeout marker is not blank, so it reaches the next
        // branch and is returned raw, without html tags.
        if(StringUtils.isBlank(sheets)){
            return null;
        }else if("RequestTimeOut".equalsIgnoreCase(sheets)){
            return sheets;
        }else{
            // The font markup is placed before the template CSS in the head.
            return surroundByHTMLTags(fontsCss + css, sheets);
        }
    }

    @Override
    public String getHtmlExportNotNull(String entity, Boolean isEvaluation, String evalMessage, Boolean includeImages, URL baseUrl, ExportOutputType outputType, String excellentableId) {
        String htmlExport = getHtmlExport(entity, isEvaluation, evalMessage, includeImages, baseUrl, outputType, excellentableId);
        // Null and blank both get a red, localized error body, formatted with the argument "200".
        // A "RequestTimeOut" result is not blank, so it is returned as is.
        if(StringUtils.isBlank(htmlExport)){
            return "<body><div class='eui-text-color'>"+i18nResolver.getText("com.syritix.confluence.plugin.excellentable.io.badRequest.fileSizeTooLarge", new Serializable[]{"200"})+"</div>" 
              + "<style>.eui-text-color{color: #FF0000;}</style></body>";
        } else {
            return htmlExport;
        }
    }

    private String surroundByHTMLTags(String css, String data) {
        // css is inserted into the head verbatim, so it must already be markup such as style or
        // link tags.
        return "<html><head><meta charset=\"UTF-8\">" + css + "</head><body>" + data + "</body></html>";
    }
    
    private String getFontLinkTag() {
        String[] fontList = {"Alegreya", "Amatic SC", "Arial Black", "Bree Serif", "Calibri", 
            "Cambria", "Century", "Comic Sans MS", "Garamond", "Georgia", "Impact", "Merriweather", 
            "Permanent Marker", "Pinyon Script", "Playfair Display", "Roboto", "Roboto Mono", 
            "Tahoma", "Trebuchet", "Ultra", "Varela Round", "Verdana"
        };
        // Spaces become "+" and names are joined with "|". For example, "Amatic SC" gives
        // family=Alegreya|Amatic+SC|..., all in a single link tag.
        String fontString = Arrays.stream(fontList).map(String::trim).map(font -> font.replaceAll(" ", "+")).collect(Collectors.joining("|"));
        return "<link href='https://fonts.googleapis.com/css?family=" + fontString+ "' rel='stylesheet'>";
    }

    private String getFontsFaceCss() {
        // Classpath resource paths. The part after the first "/" becomes the file name on disk, so
        // names must be unique.
        String[] fontPaths = {
            "fonts/alegreya.ttf", "fonts/alegreya-bold.ttf", "fonts/alegreya-bold-italic.ttf", "fonts/alegreya-italic.ttf",
            "fonts/amatic-sc.ttf", "fonts/amatic-sc-bold.ttf",
            "fonts/arial.ttf", "fonts/arial-black.ttf", "fonts/arial-black-bold.ttf", "fonts/arial-black-italic.ttf",
             "fonts/arial-bold.ttf", "fonts/arial-bold-italic.ttf", "fonts/arial-italic.ttf",
            "fonts/breeserif.ttf", "fonts/breeserif-bold.ttf", "fonts/breeserif-bold-italic.ttf", "fonts/breeserif-italic.ttf",
            "fonts/calibri.ttf", "fonts/calibri-bold.ttf", "fonts/calibri-bold-italic.ttf", "fonts/calibri-italic.ttf",
            "fonts/cambria.ttf", "fonts/cambria-bold.ttf", "fonts/cambria-bold-italic.ttf", "fonts/cambria-italic.ttf",
            "fonts/century.ttf", "fonts/century-bold.ttf", "fonts/century-bold-italic.ttf", "fonts/century-italic.ttf",
            "fonts/comic-sans-ms.ttf", "fonts/comic-sans-ms-bold.ttf",
            "fonts/courier-new.ttf", "fonts/courier-new-bold.ttf", "fonts/courier-new-bold-italic.ttf", "fonts/courier-new-italic.ttf",
            "fonts/garamond.ttf", "fonts/garamond-bold.ttf", "fonts/garamond-bold-italic.ttf", "fonts/garamond-italic.ttf",
            "fonts/georgia.ttf", "fonts/georgia-bold.ttf", "fonts/georgia-bold-italic.ttf", 
            "fonts/georgia-italic.ttf", "fonts/impact.ttf",
            "fonts/merriweather.ttf", "fonts/merriweather-bold.ttf", "fonts/merriweather-bold-italic.ttf", "fonts/merriweather-italic.ttf",
            "fonts/permanentmarker.ttf", "fonts/pinyonscript.ttf",
            "fonts/playfairdisplay.ttf", "fonts/playfairdisplay-bold.ttf", "fonts/playfairdisplay-bold-italic.ttf", "fonts/playfairdisplay-italic.ttf",
            "fonts/roboto.ttf", "fonts/roboto-bold.ttf", "fonts/roboto-bold-italic.ttf", "fonts/roboto-italic.ttf",
            "fonts/robotomono.ttf", "fonts/robotomono-bold.ttf", "fonts/robotomono-bold-italic.ttf", "fonts/robotomono-italic.ttf",
            "fonts/tahoma.ttf", "fonts/tahoma-bold.ttf", "fonts/tahoma-bold-italic.ttf", "fonts/tahoma-italic.ttf",
            "fonts/trebuchet-ms.ttf", "fonts/trebuchet-ms-bold.ttf", "fonts/trebuchet-ms-bold-italic.ttf", "fonts/trebuchet-ms-italic.ttf",
            "fonts/ultra.ttf", "fonts/varelaround.ttf",
            "fonts/verdana.ttf", "fonts/verdana-bold.ttf", "fonts/verdana-bold-italic.ttf", "fonts/verdana-italic.ttf", "fonts/wingdings.ttf"
        };

        // Null means the font directories could not be prepared. The PDF then gets no @font-face
        // rules, rather than failing.
        String pathPrefix = copyPasteFontsOnFileSystem(fontPaths);
        if (pathPrefix == null) {
            return "";
        }

        String fontFaceRules = Arrays.stream(fontPaths).map(font -> "@font-face { src: url("+'"'+"file://" + pathPrefix + font +'"'+"); -fs-pdf-font-embed: embed }").collect(Collectors.joining("\n"));
        return "<style type=\"text/css\">\n" + fontFaceRules + "\n</style>";
    }

    /**
     * Ensures the Excellentable and fonts folders exist under the Confluence home and copies each
     * missing font into the fonts folder. It returns the Excellentable folder path, which is the
     * parent of the fonts folder. Directory problems return null. A failed copy of a single font
     * is logged and skipped, and the remaining fonts are still tried.
     */
    private String copyPasteFontsOnFileSystem(String[] fontPaths) {
        final int BUFFER_SIZE = 10240;
        final int START_FROM = 0;
        final String EXC_DIR = "Excellentable";
        final String FONTS_DIR = "fonts";

        String fileSeparator = FileSystems.getDefault().getSeparator();
        File homeDir = applicationProperties.getHomeDirectory();
        if (homeDir == null || !homeDir.exists() || !homeDir.isDirectory()) {
            LOGGER.error("Confluence home directory directory not found : {}", homeDir);
            return null;
        }

        String dirPath, fontsDirPath;
        try {
            dirPath = homeDir.getCanonicalPath() + fileSeparator;
            // The file URLs are built by plain string concatenation with no escaping. A space in
            // the path therefore refuses the copy; the IOException is caught below and null is
            // returned.
            if (dirPath.contains(" ")) {
                throw new IOException("Fonts cannot be embedded to PDF if space is present in confluence home dir path : " + dirPath);
            }

            File fontsDir = new File(dirPath + EXC_DIR);
            if (!fontsDir.exists() || !fontsDir.isDirectory()) {
                // mkdir creates one level only. The home folder was checked above, so a single
                // level is enough here.
                if(!fontsDir.mkdir()){
                    throw new IOException("Failed to create {Confluence.Home}/" + EXC_DIR + " directory.");
                }
            }
            dirPath = fontsDir.getCanonicalPath() + fileSeparator;

            fontsDir = new File(dirPath + FONTS_DIR);
            if(!fontsDir.exists() || !fontsDir.isDirectory()){
                if (!fontsDir.mkdir()) {
                    throw new IOException("Failed to create {Confluence.Home}/" + EXC_DIR + "/" + FONTS_DIR + " directory.");
                }
            }
            fontsDirPath = fontsDir.getCanonicalPath() + fileSeparator;

        } catch (IOException e) {
            LOGGER.error("Failed to create {Confluence.Home}/" + EXC_DIR + "/" + FONTS_DIR + " directory in : {}", homeDir, e);
            return null;
        }

        for (String fontPath : fontPaths){
            // Example: "fonts/arial.ttf" maps to fontsDirPath + "arial.ttf". An existing file is
            // skipped, so each font is copied at most once until it is deleted.
            File fontFile = new File(fontsDirPath + fontPath.substring(fontPath.indexOf("/") + 1));
            if(fontFile.exists()){
                continue;
            }

            try (InputStream fontStream = getClass().getClassLoader().getResourceAsStream(fontPath);
                 OutputStream outputStream = Files.newOutputStream(fontFile.toPath())){
                if(fontStream == null){
                    throw new IOException("Font file not found at path : " + fontPath);
                }

                if(!fontFile.exists() || !fontFile.isFile()){
                    if(!fontFile.createNewFile()){
                        throw new IOException("Failed to create font file : " + fontFile);
                    }
                }

                // Copies in 10240-byte chunks, and each write uses only bytesRead bytes from the
                // buffer, so the last partial chunk is not padded.
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                //read from fontStream to buffer
                while((bytesRead = fontStream.read(buffer)) != -1){
                    //write from buffer to outputStream
                    outputStream.write(buffer, START_FROM, bytesRead);
                }
            } catch (IOException e) {
                LOGGER.error("Failed to write font file to temp directory : {}", fontPath);
                // Deleting the partial file means the exists() check on a later call won't skip
                // it, so that call tries the copy again.
                fontFile.delete();
                LOGGER.debug("Detailed logs", e);
            }
        }

        return dirPath;
    }
}
