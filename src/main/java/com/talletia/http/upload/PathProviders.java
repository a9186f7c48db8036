/*
 * Supplies the storage directory prefixes used by OssUploader, keeping one cached instance per
 * provider class. getProvider builds each class once through its no-argument constructor and falls
 * back to OthersPathProvider when cls is null or construction fails.
 */
package com.talletia.http.upload;

import com.talletia.http.upload.Uploader.PathProvider;

import java.util.HashMap;

public class PathProviders
{
    /**
     * Keyed by the requested class; when construction fails, an OthersPathProvider is cached under
     * that class, so construction is not tried again.
     */
    private static HashMap<Class<? extends PathProvider>,PathProvider> providerCache;

    public static PathProvider getProvider(Class<? extends PathProvider> cls)
    {
        if (cls == null)
        {
            cls = OthersPathProvider.class;
        }
        if (providerCache == null)
        {
            providerCache = new HashMap<>();
        }
        PathProvider information = providerCache.get(cls);
        if (information == null)
        {
            try
            {
                information = cls.newInstance();
            }
            catch (Exception ignored)
            {
                information = new OthersPathProvider();
            }
            providerCache.put(cls, information);
        }
        return information;
    }

    public static class FindUsersPathProvider implements PathProvider
    {

        @Override
        public String getPath()
        {
            // Each prefix ends with a slash because OssUploader appends the uid directly after it.
            return "Android/Find/Users/";
        }
    }

    public static class UsersPathProvider implements PathProvider
    {

        @Override
        public String getPath()
        {
            return "Android/Users/";
        }
    }

    public static class OthersPathProvider implements PathProvider
    {
        @Override
        public final String getPath()
        {
            return "Android/Others/";
        }
    }
}
