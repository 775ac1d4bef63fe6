/*
 * Builds a multipart/form-data POST from string fields plus files, in three variants: one field
 * name for a list of files, a name-to-file map, or FileObject entries that carry their own media
 * type. Each body method collects every part in a local MultipartBody.Builder and calls
 * builder.post only at the end, so a thrown HttpException leaves the request without a body.
 * String fields always come before file parts.
 */
package com.selmedor.okhttplibrary.builder;

import android.text.TextUtils;

import com.selmedor.okhttplibrary.exception.HttpException;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 提交键值对、文件
 */

public class PostMultipartBuilder extends BaseBuilder<PostMultipartBuilder> {

    /**
     * Default part type for files; the FileObject variant replaces it per file when a media type
     * is given.
     */
    private MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    /**
     * 提交键值对和文件
     *
     * @param params   键值对
     * @param fileKey  文件属性键
     * @param fileList 文件
     */
    public PostMultipartBuilder body(Map<String, String> params, String fileKey,
                                     List<File> fileList) throws HttpException {
        // Rejects the call only when both inputs are missing; either one alone is enough.
        if ((params == null || params.isEmpty()) && (fileList == null || fileList.size() == 0)) {
            throw new HttpException("Form param and File list are empty");
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        if (fileList != null && fileList.size() > 0) {
            // The key is required only when files are present, so a form with fields only may pass
            // a null key.
            if (TextUtils.isEmpty(fileKey)) {
                throw new HttpException("File key is null");
            }

            for (File file : fileList) {
                // Unlike the map and FileObject variants, a null or missing file here is skipped
                // silently. Example: params {a=1}, key "img", files [x.png, gone.png] give the
                // parts a=1 and img=x.png. If params are empty and no listed file exists, no part
                // is added and MultipartBody.Builder.build() throws IllegalStateException.
                if (file != null && file.exists()) {
                    // Every file goes under the same fileKey, each carrying its own file name as
                    // the part's filename.
                    multipartBuilder.addFormDataPart(fileKey, file.getName(),
                            RequestBody.create(MEDIA_TYPE_STREAM, file));
                }
            }
        }

        builder.post(multipartBuilder.build());
        return this;
    }

    /**
     * 提交键值对和文件
     *
     * @param params 键值对
     * @param fileMap 文件
     */
    public PostMultipartBuilder body(Map<String, String> params, Map<String, File> fileMap)
            throws HttpException {
        if ((params == null || params.isEmpty()) && (fileMap == null || fileMap.size() == 0)) {
            throw new HttpException("Form param and File list are empty");
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        if (fileMap != null && fileMap.size() > 0) {
            // An empty key or a null or missing file aborts the whole body with HttpException
            // instead of being skipped.
            for (Map.Entry<String, File> entry : fileMap.entrySet()) {

                if (TextUtils.isEmpty(entry.getKey())) {
                    throw new HttpException("File key is empty");
                }

                if (entry.getValue() != null && entry.getValue().exists()) {
                    multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue().getName(),
                            RequestBody.create(MEDIA_TYPE_STREAM, entry.getValue()));

                } else {
                    throw new HttpException("File does not exist");
                }
            }
        }

        builder.post(multipartBuilder.build());
        return this;
    }

    /**
     * 提交键值对和多种类型的文件
     *
     * @param params 键值对
     * @param fileObjects 提交文件集合
     */
    public PostMultipartBuilder body(Map<String, String> params, List<FileObject> fileObjects)
            throws HttpException {
        if ((params == null || params.isEmpty()) && (fileObjects == null || fileObjects.size() == 0)) {
            throw new HttpException("Form param and File list are empty");
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        if (fileObjects != null && fileObjects.size() > 0) {
            for (FileObject fileObject : fileObjects) {

                // Same all-or-nothing rule as the map variant: the first entry with an empty key
                // or a missing file throws.
                if (TextUtils.isEmpty(fileObject.fileKey)) {
                    throw new HttpException("File key is empty");
                }

                if (fileObject.file != null && fileObject.file.exists()) {
                    // An empty mediaType falls back to octet-stream; a non-empty one is parsed as
                    // given, for example "image/png" for a picture.
                    if(TextUtils.isEmpty(fileObject.mediaType)){
                        multipartBuilder.addFormDataPart(fileObject.fileKey, fileObject.file.getName(),
                                RequestBody.create(MEDIA_TYPE_STREAM, fileObject.file));
                    }else{
                        multipartBuilder.addFormDataPart(fileObject.fileKey, fileObject.file.getName(),
                                RequestBody.create(MediaType.parse(fileObject.mediaType), fileObject.file));
                    }
                } else {
                    throw new HttpException("File does not exist");
                }
            }
        }

        builder.post(multipartBuilder.build());
        return this;
    }

    /**
     * 文件对象
     */
    public static class FileObject {
        public String fileKey;
        public String mediaType;
        public File file;

        public FileObject(String fileKey, String mediaType, File file) {
            this.fileKey = fileKey;
            this.mediaType = mediaType;
            this.file = file;
        }
    }
}
