package com.renlalio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point for loading and saving configurations.
 * 
 * <pre>{@code
 * // Load from file
 * ConfigSection config = Configuration.fromFile("config.json").load();
 * 
 * // Load with defaults
 * ConfigSection config = Configuration.fromFile("config.json")
 *     .withDefaults(DEFAULTS)
 *     .load();
 *     
 * // Load from bundled resource
 * ConfigSection config = Configuration.fromResource("defaults.json").load();
 * 
 * // Save changes
 * Configuration.save(config, Path.of("config.json"));
 * }</pre>
 */
public final class Configuration {
    
    /**
     * Pretty printing only affects saved files. With MAP_TYPE, Gson reads every JSON number as a
     * Double, so a value written as 5 comes back as 5.0.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();
    
    // Global cache: path -> (config, lastModified)
    private static final Map<String, CachedConfig> configCache = new ConcurrentHashMap<>();
    
    /**
     * Cached raw file content together with the file's modification time.
     */
    private static final class CachedConfig {
        final ConfigSection config;
        final long fileLastModified;
        
        CachedConfig(ConfigSection config, long fileLastModified) {
            this.config = config;
            this.fileLastModified = fileLastModified;
        }
    }
    
    private Configuration() {} // Prevent instantiation
    
    /**
     * Get the cached config for a path.
     * Returns null if not cached.
     */
    public static ConfigSection getCached(String path) {
        CachedConfig cached = configCache.get(normalizePath(path));
        return cached != null ? cached.config : null;
    }
    
    /**
     * Check if a path is in the cache.
     */
    public static boolean isCached(String path) {
        return configCache.containsKey(normalizePath(path));
    }
    
    /**
     * Invalidate a cached config (force reload on next access).
     */
    public static void invalidate(String path) {
        configCache.remove(normalizePath(path));
    }
    
    /**
     * Invalidate all cached configs.
     */
    public static void invalidateAll() {
        configCache.clear();
    }
    
    /**
     * Get the number of cached configs.
     */
    public static int cacheSize() {
        return configCache.size();
    }
    
    /**
     * Cache keys are absolute, normalized paths, so "config.json" and "./config.json" share one
     * entry. Relative paths resolve against the working directory at the time of the call.
     */
    private static String normalizePath(String path) {
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }
    
    /**
     * Start building configuration from a file path.
     */
    public static ConfigurationBuilder fromFile(Path path) {
        return new ConfigurationBuilder().file(path);
    }
    
    /**
     * Start building configuration from a file path.
     */
    public static ConfigurationBuilder fromFile(String path) {
        return new ConfigurationBuilder().file(path);
    }
    
    /**
     * Start building configuration from a bundled resource.
     */
    public static ConfigurationBuilder fromResource(String resourcePath) {
        return new ConfigurationBuilder().resource(resourcePath);
    }
    
    /**
     * Start building configuration from a bundled resource with specific ClassLoader.
     */
    public static ConfigurationBuilder fromResource(String resourcePath, ClassLoader classLoader) {
        return new ConfigurationBuilder().resource(resourcePath, classLoader);
    }
    
    /**
     * Start building configuration from a JSON string.
     */
    public static ConfigurationBuilder fromJson(String json) {
        return new ConfigurationBuilder().json(json);
    }
    
    /**
     * Create an empty ConfigSection (no backing file).
     */
    public static ConfigSection empty() {
        return ConfigSection.empty();
    }
    
    /**
     * Create a ConfigSection from a Map.
     */
    public static ConfigSection of(Map<String, Object> data) {
        return ConfigSection.of(data);
    }
    
    /**
     * Save configuration to a file.
     */
    public static void save(ConfigSection config, Path path) {
        // Parent directories are created first. An existing file is truncated and overwritten. The
        // cache is not updated here; a later cached load compares modified times and rereads the
        // file if they differ.
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = new OutputStreamWriter(
                    Files.newOutputStream(path),
                    StandardCharsets.UTF_8)) {
                GSON.toJson(config.toMap(), writer);
            }
        } catch (IOException e) {
            throw ConfigurationException.saveError(path.toString(), e);
        }
    }
    
    /**
     * Save configuration to a file.
     */
    public static void save(ConfigSection config, String path) {
        save(config, Paths.get(path));
    }
    
    /**
     * Builder for loading configurations.
     */
    @SuppressWarnings("unchecked")
    public static class ConfigurationBuilder {
        
        private enum SourceType { FILE, RESOURCE, STRING }
        
        private SourceType sourceType;
        private Object sourceValue;
        private ClassLoader classLoader;
        private ConfigSection defaults;
        private boolean useCache = true; // Enable caching by default
        
        ConfigurationBuilder() {}
        
        /**
         * Disable caching for this load (read fresh from disk/resource).
         */
        public ConfigurationBuilder noCache() {
            this.useCache = false;
            return this;
        }
        
        ConfigurationBuilder file(Path path) {
            this.sourceType = SourceType.FILE;
            this.sourceValue = path;
            return this;
        }
        
        ConfigurationBuilder file(String path) {
            this.sourceType = SourceType.FILE;
            this.sourceValue = Paths.get(path);
            return this;
        }
        
        ConfigurationBuilder resource(String resourcePath) {
            // The context class loader is captured now, when the builder is made, not when load
            // runs.
            return resource(resourcePath, Thread.currentThread().getContextClassLoader());
        }
        
        ConfigurationBuilder resource(String resourcePath, ClassLoader classLoader) {
            this.sourceType = SourceType.RESOURCE;
            this.sourceValue = resourcePath;
            this.classLoader = classLoader;
            return this;
        }
        
        ConfigurationBuilder json(String json) {
            this.sourceType = SourceType.STRING;
            this.sourceValue = json;
            return this;
        }
        
        /**
         * Set default values (used for missing keys).
         */
        public ConfigurationBuilder withDefaults(ConfigSection defaults) {
            this.defaults = defaults;
            return this;
        }
        
        /**
         * Set default values from a Map.
         */
        public ConfigurationBuilder withDefaults(Map<String, Object> defaults) {
            this.defaults = ConfigSection.of(defaults);
            return this;
        }
        
        /**
         * Load the configuration.
         * Uses cache if enabled and file hasn't been modified.
         * 
         * @return Loaded ConfigSection
         */
        public ConfigSection load() {
            // This is reached only when no source was set. The defaults are returned as they are,
            // with no merge or copy.
            if (sourceType == null) {
                return defaults != null ? defaults : ConfigSection.empty();
            }
            
            Map<String, Object> data;
            
            switch (sourceType) {
                case FILE -> {
                    Path filePath = (Path) sourceValue;
                    // The time is taken before the content is read and kept for the cache entry,
                    // so a rewrite in between leaves the entry older than the file.
                    Long fileModified = null;
                    
                    // Check cache first
                    if (useCache) {
                        try {
                            // Any failure to read the time, such as a missing file, is swallowed,
                            // and the load continues below as a cache miss.
                            fileModified = Files.getLastModifiedTime(filePath).toMillis();
                            CachedConfig cached = configCache.get(normalizePath(filePath.toString()));
                            
                            // A hit needs the modified time to match exactly, in milliseconds. The
                            // cached section holds the file content without defaults, so builders
                            // with different defaults share one entry and each merges its own
                            // defaults.
                            if (cached != null && cached.fileLastModified == fileModified) {
                                // Cache hit - cached config holds the raw file content
                                ConfigSection result = cached.config;
                                // Without defaults, every hit returns the same cached instance.
                                return defaults != null ? mergeWithDefaults(result) : result;
                            }
                        } catch (IOException e) {
                            // File doesn't exist or can't read modified time - will create new
                        }
                    }
                    
                    // Cache miss or disabled - load from disk
                    if (!Files.exists(filePath)) {
                        // A missing file with defaults gets the defaults written to it, and the
                        // defaults object itself is returned. Nothing is cached here, so the next
                        // load reads the new file and caches it. Without defaults, no file is
                        // created.
                        if (defaults != null) {
                            // Create file with defaults
                            save(defaults, filePath);
                            return defaults; // No need to re-parse defaults
                        }
                        return ConfigSection.empty();
                    }
                    
                    try (Reader reader = new InputStreamReader(
                            Files.newInputStream(filePath),
                            StandardCharsets.UTF_8)) {
                        data = GSON.fromJson(reader, MAP_TYPE);
                    } catch (IOException e) {
                        throw ConfigurationException.loadError(filePath.toString(), e);
                    }
                    
                    // Gson returns null for an empty file, which is read here as an empty map.
                    if (data == null) {
                        data = new LinkedHashMap<>();
                    }
                    
                    // Store in cache BEFORE applying defaults (cache raw file content)
                    // Without a modified time taken before the read, nothing is cached.
                    if (useCache && fileModified != null) {
                        // The cached section gets a shallow copy of data, so it does not share
                        // its outer map with the section returned below. Nested maps are still
                        // shared.
                        configCache.put(normalizePath(filePath.toString()), 
                            new CachedConfig(new ConfigSection(new LinkedHashMap<>(data)), fileModified));
                    }
                }
                
                // Resources and JSON strings are never cached, so noCache has no effect on them.
                case RESOURCE -> {
                    String resourcePath = (String) sourceValue;
                    // An explicitly passed null loader falls back to the thread's context loader
                    // at load time.
                    ClassLoader cl = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
                    
                    try (InputStream is = cl.getResourceAsStream(resourcePath)) {
                        if (is == null) {
                            // This is thrown inside the try but is not an IOException, so it
                            // passes the catch below unchanged.
                            throw new ConfigurationException("Resource not found: " + resourcePath);
                        }
                        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                            data = GSON.fromJson(reader, MAP_TYPE);
                        }
                    } catch (IOException e) {
                        throw ConfigurationException.loadError(resourcePath, e);
                    }
                    
                    if (data == null) {
                        data = new LinkedHashMap<>();
                    }
                }
                
                case STRING -> {
                    String json = (String) sourceValue;
                    // A null, empty or whitespace-only string gives an empty map without calling
                    // Gson.
                    if (json == null || json.trim().isEmpty()) {
                        data = new LinkedHashMap<>();
                    } else {
                        data = GSON.fromJson(json, MAP_TYPE);
                        if (data == null) {
                            data = new LinkedHashMap<>();
                        }
                    }
                }
                
                default -> throw new ConfigurationException("Unknown source type");
            }
            
            ConfigSection result = new ConfigSection(data);
            return defaults != null ? mergeWithDefaults(result) : result;
        }
        
        /**
         * Merge loaded config over defaults, recursing into nested maps.
         */
        private ConfigSection mergeWithDefaults(ConfigSection loaded) {
            Map<String, Object> merged = mergeDeep(defaults.toMap(), loaded.toMap());
            return new ConfigSection(merged);
        }
        
        /**
         * Overrides win, and keys keep the defaults' order, with new keys appended after them.
         * Example: defaults {a:1, db:{host:"x", port:5}} and file {db:{port:6}, b:2} give {a:1,
         * db:{host:"x", port:6}, b:2}.
         */
        private Map<String, Object> mergeDeep(Map<String, Object> defaults, Map<String, Object> overrides) {
            Map<String, Object> result = new LinkedHashMap<>(defaults);
            
            for (Map.Entry<String, Object> entry : overrides.entrySet()) {
                String key = entry.getKey();
                Object overrideValue = entry.getValue();
                Object defaultValue = result.get(key);
                
                // Values are merged only when both sides are maps. A map on one side and a scalar
                // on the other means the override replaces the value whole.
                if (defaultValue instanceof Map && overrideValue instanceof Map) {
                    result.put(key, mergeDeep(
                        (Map<String, Object>) defaultValue,
                        (Map<String, Object>) overrideValue
                    ));
                } else {
                    result.put(key, overrideValue);
                }
            }
            
            return result;
        }
    }
}
