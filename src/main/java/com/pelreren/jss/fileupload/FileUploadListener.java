package com.pelreren.jss.fileupload;

/**
 * Follows a file uploaded from a page of the web interface to the object it is for.
 */
public class FileUploadListener
{
    /**
     * What the upload gives back to the page; the object taking the file sets an error message
     * when it refuses the file.
     */
    public static class FileUploadStats
    {
        /**
         * Both start empty, so a page with no error or script reads "" rather than null.
         */
        private String errorMessage = "";
        private String runJavaScriptWhenDone = "";

        public void setErrorMessage(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        /** The page's script function to call once the upload is done. */
        public void setRunJavaScriptWhenDone(String runJavaScriptWhenDone)
        {
            this.runJavaScriptWhenDone = runJavaScriptWhenDone;
        }
    }
}
