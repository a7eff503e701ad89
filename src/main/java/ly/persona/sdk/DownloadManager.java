/*
 * Fetches the files each ad kind needs and lays them out on disk: playable campaigns as a zip or a
 * list of assets plus a generated index.html, video campaigns with their first end card, popup
 * offers and native ads. The campaign and native-ad paths create a per-item directory, run their
 * downloads on a fresh three-thread pool and block until it ends. They succeed only if every task
 * added true to a shared set. Single files go through downloadFile and the shared client.
 * FileDownloader maps each URL to a path under the target directory and refuses paths that resolve
 * outside it.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ly.persona.sdk.util.AdSettings;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.ZipUtils;

class DownloadManager {

    /**
     * Takes the zip path when zippedUrl is non-empty, otherwise the per-file path. A null campaign
     * takes the second branch, where reading its tag throws inside the try, so the error is
     * reported and false returned.
     */
    static boolean downloadCampaign(final AdResponse.Campaign campaign) {
        return campaign != null && !TextUtils.isEmpty(campaign.zippedUrl) ?
                downloadZippedPlayable(campaign) : downloadPlayableFiles(campaign);
    }

    /**
     * Returns false without downloading when tag is empty. Otherwise the unzip and the index.html
     * write run concurrently in the campaign's playable directory. tag is replaced by its wrapped
     * form, so a second call wraps it again.
     */
    private static boolean downloadZippedPlayable(final AdResponse.Campaign campaign) {
        boolean success = false;
        try {
            final String html = campaign.tag;
            if (!TextUtils.isEmpty(html)) {
                final File dir = new File(AdSettings.playableDir(), campaign.getCacheKey());
                if (!dir.exists()) dir.mkdirs();

                if (!TextUtils.isEmpty(campaign.zippedUrl)) {
                    final Set<Boolean> results = new CopyOnWriteArraySet<>();
                    // Results are collected as a set seeded with true, so the set stays size 1
                    // only while every task adds true. One false, also from a task that throws,
                    // gives {true,false}, size 2.
                    results.add(true); // at the beginning is true

                    // The pool has three threads for two tasks. shutdown followed by
                    // awaitTermination with Long.MAX_VALUE nanoseconds blocks the calling thread
                    // until both tasks end, with no practical timeout.
                    final ExecutorService service = Executors.newFixedThreadPool(3);
                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = false;
                            try {
                                final FileDownloader downloader = new FileDownloader(campaign.zippedUrl, dir);
                                success = downloader.downloadAndUnzip();
                                results.add(success);
                            } catch (final Throwable t) {
                                results.add(false);
                                PersonaManager.getInstance().client.reportError(t, "Download playable file is failed");
                            }
                        }
                    });

                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            final String adHTML = "<html><body>" + html + "</body></html>";
                            campaign.tag = adHTML;
                            results.add(AdSettings.writeFile(adHTML, dir, "index.html"));
                        }
                    });
                    service.shutdown();
                    service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    success = results.size() == 1; // all downloads and writing must be successful
                }
            }
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Download playable files are failed");
        }
        return success;
    }

    /**
     * Needs a non-empty tag and a non-empty playableUrls list. With an empty list, nothing is
     * written and false is returned even though tag is set. One task per URL plus one index.html
     * writer share the pool, so at most three run at a time.
     */
    private static boolean downloadPlayableFiles(final AdResponse.Campaign campaign) {
        boolean success = false;
        try {
            final String html = campaign.tag;
            if (!TextUtils.isEmpty(html)) {
                final File dir = new File(AdSettings.playableDir(), campaign.getCacheKey());
                if (!dir.exists()) dir.mkdirs();

                final List<String> urls = campaign.playableUrls;
                if (CollectionUtils.isNotEmpty(urls)) {
                    final Set<Boolean> results = new CopyOnWriteArraySet<>();
                    results.add(true); // at the beginning is true

                    final ExecutorService service = Executors.newFixedThreadPool(3);
                    for (final String url : urls) {
                        service.execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = false;
                                try {
                                    final FileDownloader downloader = new FileDownloader(url, dir);
                                    // baseUrl decides how each asset's subdirectory under dir is
                                    // derived; see downloadWithReplacement.
                                    success = downloader.downloadWithReplacement(campaign.baseUrl);
                                    results.add(success);
                                } catch (final Throwable t) {
                                    results.add(false);
                                    PersonaManager.getInstance().client.reportError(t, "Download playable file is failed");
                                }
                            }
                        });
                    }

                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            final String adHTML = "<html><body>" + html + "</body></html>";
                            campaign.tag = adHTML;
                            results.add(AdSettings.writeFile(adHTML, dir, "index.html"));
                        }
                    });
                    service.shutdown();
                    service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    success = results.size() == 1; // all downloads and writing must be successful
                }
            }
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Download playable files are failed");
        }
        return success;
    }

    /**
     * Proceeds only when the campaign has end cards. With none, the directory is still created,
     * but nothing is downloaded and false is returned. The video is saved under the hash as its
     * file name, while the first end card's page is built concurrently.
     */
    static boolean downloadVideo(final AdResponse.Campaign campaign) {
        if (campaign == null) return false;
        boolean success = false;
        try {
            final File dir = new File(AdSettings.videoDir(), campaign.getCacheKey());
            if (!dir.exists()) dir.mkdirs();

            if (CollectionUtils.isNotEmpty(campaign.endCards)) {
                final Set<Boolean> results = new CopyOnWriteArraySet<>();
                results.add(true); // at the beginning is true

                final ExecutorService globalService = Executors.newFixedThreadPool(3);
                globalService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            success = downloadFile(campaign.videoUrl, dir, campaign.getHash());
                        } catch (final Throwable t) {
                            PersonaManager.getInstance().client.reportError(t, "Download video is failed");
                        }
                        results.add(success);
                    }
                });

                // Only the first end card is used. If it is null, nothing is added to results, so
                // it cannot fail the overall result.
                globalService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final AdResponse.EndCard endCard = CollectionUtils.first(campaign.endCards);
                            if (endCard != null) {
                                final String url = endCard.url;
                                final RestClient2 client = PersonaManager.getInstance().client;
                                String html = client.downloadHtml(url);
                                boolean success = false;
                                // If assets are empty or the page is blank, nothing is written and
                                // false is added.
                                if (CollectionUtils.isNotEmpty(endCard.assets) && !TextUtils.isEmpty(html)) {
                                    // The custom image is optional. If it fails, the
                                    // {{customImage}} placeholder stays, and its success value is
                                    // overwritten in the asset loop below.
                                    FileDownloader downloader = new FileDownloader(campaign.customImage, dir);
                                    success = downloader.download();
                                    if (success) {
                                        final String local = downloader.getLocalUrl();
                                        html = html.replace("{{customImage}}", local);
                                    }

                                    boolean allAssets = true;
                                    for (final String asset : endCard.assets) {
                                        downloader = new FileDownloader(asset, dir);
                                        // Every asset must download for index.html to be written;
                                        // a failed one leaves its URL unreplaced.
                                        success = downloader.download();
                                        if (success) {
                                            final String local = downloader.getLocalUrl();
                                            // Every occurrence of the asset's remote URL text in
                                            // the page becomes the file URL of its local copy
                                            // under dir.
                                            html = html.replace(asset, local);
                                        } else {
                                            allAssets = false;
                                        }
                                    }

                                    success = allAssets && AdSettings.writeFile(html, dir, "index.html");
                                }
                                results.add(success);
                            }
                        } catch (final Throwable t) {
                            results.add(false);
                            PersonaManager.getInstance().client.reportError(t, "Download end cards is failed");
                        }
                    }
                });

                globalService.shutdown();
                globalService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                success = results.size() == 1; // all downloads and writing must be successful
            }
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Download video is failed");
        }
        return success;
    }

    /**
     * Fetches the popup template from the default environment's base URL plus /rewardedPopup and
     * returns whatever the client gives back.
     */
    static String downloadRewardedPopupHtml() {
        final String url = Defaults.defaultEnvironment.getUrl() + "/rewardedPopup";
        return PersonaManager.getInstance().client.downloadHtml(url);
    }

    /**
     * Stops early on an invalid offer or an empty template. Writes the filled template as
     * index.html in a directory named by the offer id. Only after a successful write does it point
     * the offer's target URL at that directory.
     */
    static boolean downloadPopup(final String html, final PopupOffer offer) {
        if (!PopupOffer.isValidOffer(offer)) return false;
        if (TextUtils.isEmpty(html)) return false;
        boolean success = false;
        try {
            final PopupOffer.Offer2 data = offer.offer;
            final File dir = new File(AdSettings.popupDir(), data.getId());
            if (!dir.exists()) dir.mkdirs();
            String adHTML = html;
            for (final PopupOffer.KeyValue item : data.items) {
                // Each {{key}} placeholder is replaced literally, a '$' or '\' in a value too.
                adHTML = adHTML.replace("{{" + item.key + "}}", item.value);
            }
            success = AdSettings.writeFile(adHTML, dir, "index.html");
            if (success) {
                data.setTargetUrl(AdSettings.getPath(dir));
            }
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Downloading Popup Offers failed");
        }
        return success;
    }

    /**
     * The icon download is always queued. The image, privacy-policy image and video are queued
     * only when present with a non-empty URL. preCached records whether every queued download
     * succeeded, and updateCreativeType is called after every task has ended.
     */
    static boolean downloadNativeAd(final AdsResponse.PreCachedDataSet nativeAd) {
        if (AdsResponse.isInvalid(nativeAd)) return false;
        boolean success = false;
        try {
            final File dir = new File(AdSettings.nativeDir(), nativeAd.adIdFromInfo());
            if (!dir.exists()) dir.mkdirs();
            final Set<Boolean> results = new CopyOnWriteArraySet<>();
            results.add(true); // at the beginning is true

            final ExecutorService globalService = Executors.newFixedThreadPool(3);
            globalService.execute(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        final FileDownloader iconDownloader = new FileDownloader(nativeAd.appInfo.iconUrl, dir);
                        success = iconDownloader.download();
                        // The local file URL is stored only on success, so a failed download
                        // leaves the path field unchanged.
                        if (success) nativeAd.appInfo.iconFilePath = iconDownloader.getLocalUrl();
                    } catch (final Throwable t) {
                        t.printStackTrace();
                        success = false;
                        PersonaManager.getInstance().client.reportError(t, "Downloading of native icon is failed");
                    }
                    results.add(success);
                }
            });

            if (nativeAd.imageAsset != null && !TextUtils.isEmpty(nativeAd.imageAsset.url)) {
                globalService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            final FileDownloader imageDownloader = new FileDownloader(nativeAd.imageAsset.url, dir);
                            success = imageDownloader.download();
                            if (success) nativeAd.imageAsset.filePath = imageDownloader.getLocalUrl();
                        } catch (final Throwable t) {
                            t.printStackTrace();
                            success = false;
                            PersonaManager.getInstance().client.reportError(t, "Downloading of native image is failed");
                        }
                        results.add(success);
                    }
                });
            }

            if (nativeAd.privacyPolicy != null && !TextUtils.isEmpty(nativeAd.privacyPolicy.imageUrl)) {
                globalService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            final FileDownloader privacyPolicyDownloader = new FileDownloader(nativeAd.privacyPolicy.imageUrl, dir);
                            success = privacyPolicyDownloader.download();
                            if (success) nativeAd.privacyPolicy.filePath = privacyPolicyDownloader.getLocalUrl();
                        } catch (final Throwable t) {
                            success = false;
                            PersonaManager.getInstance().client.reportError(t, "Downloading of privacy policy image is failed");
                        }
                        results.add(success);
                    }
                });
            }

            if (nativeAd.videoAsset != null && !TextUtils.isEmpty(nativeAd.videoAsset.url)) {
                globalService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        try {
                            final FileDownloader videoDownloader = new FileDownloader(nativeAd.videoAsset.url, dir);
                            success = videoDownloader.download();
                            if (success) nativeAd.videoAsset.filePath = videoDownloader.getLocalUrl();
                        } catch (final Throwable t) {
                            t.printStackTrace();
                            success = false;
                            PersonaManager.getInstance().client.reportError(t, "Downloading of native video is failed");
                        }
                        results.add(success);
                    }
                });
            }

            globalService.shutdown();
            globalService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            // For example, three tasks adding true, false and true give the set {true, false},
            // size 2, so the result is false.
            final boolean allFilesDownloaded = results.size() == 1;
            success = allFilesDownloaded;
            nativeAd.preCached = allFilesDownloaded;
            nativeAd.updateCreativeType();
            Logger.logDebugTagged("DownloadManager", "allFilesDownloaded: " + allFilesDownloaded);
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "Downloading of native ad data is failed");
        }
        return success;
    }

    /**
     * Rejects an empty URL or file name, and any string java.net.URL cannot parse; that case is
     * reported and gives false. The transfer itself goes to the shared client, which saves into
     * dir under filename.
     */
    static boolean downloadFile(final String fileUrl,
                                final File dir, final String filename) {
        boolean success = false;
        if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(filename)) return false;
        try {
            final URL url = new URL(fileUrl);
            Logger.logDebugTagged("DownloadManager", "Downloading file " + fileUrl);
            final RestClient2 client = PersonaManager.getInstance().client;
            success = client.downloadFile(url, dir, filename);
        } catch (final Throwable t) {
            PersonaManager.getInstance().client.reportError(t, "File downloading failed");
            success = false;
        }
        return success;
    }

    /**
     * Holds one URL and a target directory. Each download method derives a subdirectory from the
     * URL, checks that the resulting file stays under the target, and records the outcome in
     * succeeded.
     */
    private static final class FileDownloader {

        String url;
        String fileName;
        File targetDir;
        String relativePath;
        boolean succeeded;

        FileDownloader(String url, File target) {
            this.url = url;
            targetDir = target;
        }

        /**
         * URLs that URLUtil does not treat as http or https are skipped, and succeeded stays
         * false. relativeDir is the URL with the file name and the scheme plus authority removed.
         * If getFileName yields img.png?x=1 for path /a/b/img.png with query x=1, relativeDir is
         * /a/b/ and the saved name is img.png.
         */
        boolean download() throws Throwable {
            if (URLUtil.isNetworkUrl(url)) {
                final URL parsedUrl = new URL(url);
                fileName = AdSettings.getFileName(url);
                final String query = parsedUrl.getQuery();
                final String host = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
                final String relativeDir = url.replace(fileName, "").replace(host, "");
                final File fileDir = new File(targetDir, relativeDir);
                if (!TextUtils.isEmpty(query)) {
                    fileName = fileName.replace("?" + query, "");
                }
                // Returns false before any request is made when the target resolves outside
                // targetDir.
                if (!isWithinTarget(new File(fileDir, fileName))) return false;
                succeeded = downloadFile(url, fileDir, fileName);
                // relativePath is set only here, and getLocalUrl builds on it.
                relativePath = relativeDir + fileName;
            }
            return succeeded;
        }

        /**
         * The URL is percent-decoded first, and the decoded form is also what gets fetched. When
         * withinUrl is non-empty and occurs in the URL, it is cut out instead of scheme plus
         * authority. For an asset URL equal to the base followed by /js/app.js, relativeDir is
         * /js/. relativePath is not set here.
         */
        boolean downloadWithReplacement(final String withinUrl) throws Throwable {
            url = URLDecoder.decode(url, "UTF-8");
            final URL parsedUrl = new URL(url);
            final String urlFileName = AdSettings.getFileName(url);
            final String query = parsedUrl.getQuery();
            final String host = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
            final String domain = TextUtils.isEmpty(withinUrl) || !url.contains(withinUrl) ? host : withinUrl;
            final String relativeDir = url.replace(urlFileName, "").replace(domain, "");
            final File fileDir = new File(targetDir, relativeDir);
            String localName = urlFileName;
            if (!TextUtils.isEmpty(query)) {
                localName = localName.replace("?" + query, "");
            }
            if (!isWithinTarget(new File(fileDir, localName))) return false;
            succeeded = downloadFile(url, fileDir, localName);
            return succeeded;
        }

        /**
         * Decodes the URL and saves the archive directly in targetDir under its name without the
         * query. It then extracts the archive into targetDir itself.
         */
        boolean downloadAndUnzip() throws Throwable {
            url = URLDecoder.decode(url, "UTF-8");
            final URL parsedUrl = new URL(url);
            String zipName = AdSettings.getFileName(url);
            final String query = parsedUrl.getQuery();
            if (!TextUtils.isEmpty(query)) {
                zipName = zipName.replace("?" + query, "");
            }
            // The zip is saved directly in targetDir. A failed unzip fails the result.
            if (!isWithinTarget(new File(targetDir, zipName))) return false;
            succeeded = downloadFile(url, targetDir, zipName);
            if (succeeded) {
                try {
                    final File zipFile = new File(targetDir, zipName);
                    ZipUtils.unzip(zipFile.getAbsolutePath(), targetDir.getAbsolutePath());
                } catch (final Throwable t) {
                    t.printStackTrace();
                    succeeded = false;
                }
            }
            return succeeded;
        }

        String getLocalUrl() {
            return "file://" + targetDir + relativePath;
        }

        /**
         * Compares canonical paths, so .. segments and symbolic links are resolved first. The
         * separator appended to the base stops a sibling such as /d/xy from matching base /d/x.
         * For targetDir /d/x and relative dir /../y, the file resolves to /d/y and is rejected.
         */
        private boolean isWithinTarget(final File file) throws IOException {
            String base = targetDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
    }
}
