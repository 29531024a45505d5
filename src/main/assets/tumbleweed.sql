-- Schema of the app database (tumbleweed.sqlite3, bundled version 1165).
-- DatabaseManager.inflateAndMigrateBundledAppDb runs these statements in order on a new database.
-- Every table holds the base columns of a model (SyncObject): pk, oid, created_at, updated_at,
-- updated_by, last_sync. Booleans are stored as 1 or 0; dates as "yyyy-MM-dd HH:mm:ss.SSS" UTC.

-- Events of the directory that were fetched or downloaded (Event).
CREATE TABLE events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255),
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    name varchar(255),
    short_name varchar(255),
    event_description text,
    time_zone varchar(255),
    start_date varchar(10),
    end_date varchar(10),
    sync_url text,
    database_url text,
    database_size varchar(255),
    asset_packages text,
    event_directory_icon_url text,
    event_url text,
    api_url text,
    event_thumb_url text,
    features text,
    invite_only boolean DEFAULT 0,
    locality varchar(255),
    venue varchar(255),
    published boolean DEFAULT 1,
    is_private boolean DEFAULT 0,
    is_hidden boolean DEFAULT 0,
    cc_branding boolean DEFAULT 0,
    checkin_disabled boolean DEFAULT 0,
    rating_disabled boolean DEFAULT 0,
    activity_scheduling_disabled boolean DEFAULT 0,
    is_downloaded boolean DEFAULT 0,
    event_secret varchar(255),
    feeds text,
    last_update datetime,
    hashtags text,
    game_settings_url text,
    inactive_limit_seconds integer,
    default_home varchar(255),
    content_mode varchar(255),
    compliance text,
    attendee_attachments_api text,
    appointment_mode varchar(255)
);

-- Named settings of the app (AppSetting), e.g. tokenInfo, userInfo, cachedDownloadInfo.
CREATE TABLE app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255),
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    attribute_name varchar(255),
    attribute_value text,
    is_user_setting boolean DEFAULT 0
);

-- Sign-ins limited to one event: token and user JSON per event (UserProfile).
CREATE TABLE user_profiles (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255),
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    event_oid varchar(255),
    associated_events text,
    access_token text,
    ident varchar(255),
    user_json text,
    last_user_json text
);

-- Survey respondent token of the user per event (SurveyRespondentAccessToken).
CREATE TABLE survey_respondent_access_tokens (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255),
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    event_oid varchar(255),
    access_token text
);
