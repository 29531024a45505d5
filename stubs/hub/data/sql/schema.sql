-- The Hub stand-in: the tables of every event database it serves (database_url). Each table has
-- the base columns of a SyncObject table and the columns of its model in
-- src/main/java/com/pelnenix/bearing/client/model. Dates are "yyyy-MM-dd HH:mm:ss.SSS", event
-- wall time for the schedule, booleans 1/0. The event's own rows follow in sql/<event>.sql; there
-- event_day(n) is the date ("yyyy-MM-dd") of the event's day n, 0 being its first day.

CREATE TABLE event_settings (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    attribute_name varchar(255), attribute_value text, is_user_setting boolean DEFAULT 0);

CREATE TABLE launch_items (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), display_name varchar(255), url varchar(255), sequence_number integer, icon_name varchar(255),
    auth_required boolean DEFAULT 0, app_url varchar(255));

CREATE TABLE tracks (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), color varchar(255));

CREATE TABLE locations (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), latitude float, longitude float);

CREATE TABLE activities (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), activity_description text, activity_code varchar(255), location_name varchar(255), location_oid varchar(255),
    start_datetime datetime, end_datetime datetime, is_all_day boolean DEFAULT 0, track_oid varchar(255), parent_activity_oid varchar(255),
    child_sort_order integer, custom_one text, custom_two text, custom_three text, custom_four text, custom_five text,
    icon_name varchar(255), external_ref varchar(255));

CREATE TABLE activity_speakers (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    activity_oid varchar(255), speaker_oid varchar(255));

CREATE TABLE activity_tags (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    activity_oid varchar(255), tag_oid varchar(255));

CREATE TABLE schedule_items (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255), name varchar(255), location varchar(255), latitude varchar(255),
    longitude varchar(255), start_datetime datetime, end_datetime datetime, note text, status varchar(255), appointment_type varchar(255),
    available_actions text, is_user_updated boolean DEFAULT 0);

CREATE TABLE schedule_item_invitees (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    schedule_item_oid varchar(255), ident varchar(255), state varchar(255), is_organizer boolean DEFAULT 0);

CREATE TABLE bookmarks (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255));

CREATE TABLE assets (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255), asset_type varchar(255), asset_url varchar(255));

CREATE TABLE attendees (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    ident varchar(255), first_name varchar(255), last_name varchar(255), suffix varchar(255), messaging_id varchar(255),
    visible_on_attendee_list boolean DEFAULT 0);

-- The event migration adds is_linkedin_connection.
CREATE TABLE contacts (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime);

-- The user's own items (kept empty by the Hub; the user aggregate sync fills them), the Hub's
-- deletions, the notifications, and the entity metadata that maps a table to its model class.
CREATE TABLE ratings (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255), rating integer);

CREATE TABLE reminders (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255), start_datetime datetime, fire_date datetime);

CREATE TABLE compass_items (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    share_type varchar(255), entity_table_name varchar(255), entity_record_oid varchar(255), message text, social_networks text,
    attachment_path varchar(255), attachment_type varchar(255), attachment_status varchar(255), status varchar(255));

CREATE TABLE deleted_items (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255));

CREATE TABLE notifications (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    message text, url varchar(255), sent_at datetime, is_read boolean DEFAULT 0);

CREATE TABLE md_entities (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    model_class_base_name varchar(255), db_table_name varchar(255), singular_display_name varchar(255), plural_display_name varchar(255));

CREATE TABLE md_views (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    view_name varchar(255), entity_table_name varchar(255));

INSERT INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES
    ('md1', 'Activity', 'activities', 'Session', 'Sessions'),
    ('md2', 'Location', 'locations', 'Location', 'Locations'),
    ('md3', 'Track', 'tracks', 'Track', 'Tracks'),
    ('md4', 'Attendee', 'attendees', 'Attendee', 'Attendees'),
    ('md5', 'Bookmark', 'bookmarks', 'Bookmark', 'Bookmarks'),
    ('md6', 'Rating', 'ratings', 'Rating', 'Ratings'),
    ('md7', 'ScheduleItem', 'schedule_items', 'Schedule Item', 'Schedule Items'),
    ('md8', 'ScheduleItemInvitee', 'schedule_item_invitees', 'Invitee', 'Invitees'),
    ('md9', 'DeletedItem', 'deleted_items', 'Deleted Item', 'Deleted Items');

-- Sponsors (SponsorsContentProvider): organizations flagged is_sponsor ('y', '1' or 't'), their
-- sponsorship level and location; group_restrictions limit an entity to the user's groups,
-- user_groups holds the signed-in user's groups (filled app-side; oid only, as the sponsors query
-- reads entity_table_name and entity_record_oid unqualified).
CREATE TABLE organizations (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    organization_name varchar(255), lead_retrieval_survey_oid varchar(255), location_name varchar(255), location_oid varchar(255),
    sponsorship_level_oid varchar(255), is_sponsor varchar(1));

CREATE TABLE sponsorship_levels (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255));

CREATE TABLE group_restrictions (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    entity_table_name varchar(255), entity_record_oid varchar(255), group_oid varchar(255));

CREATE TABLE user_groups (pk INTEGER PRIMARY KEY, oid varchar(255));

-- Search and multi-level lists. people: the guide's people (speakers and others), with
-- the job title and company their contact card shows. list_templates: a multi-level list each,
-- whose javascript defines three functions (see JavaScriptListQueryCursor): listParams(bind)
-- gives {title, tableName}, listQuery(bind) gives {sql, args} (a SELECT in list order, no LIMIT),
-- listItem(row) gives a row's item {title, subtitle, sectionTitle, ...}. A script's lines must not
-- end with ";" (this file's statement end), so the scripts leave semicolons out.
CREATE TABLE people (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    display_name varchar(255), first_name varchar(255), last_name varchar(255), job_title varchar(255), company_name varchar(255));

CREATE TABLE list_templates (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    list_level varchar(255), javascript text);

INSERT INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES
    ('md10', 'Person', 'people', 'Person', 'People'),
    ('md11', 'Organization', 'organizations', 'Organization', 'Organizations'),
    ('md12', 'ListTemplate', 'list_templates', 'List', 'Lists');

-- Surveys and polls (Survey), launched through the polling SDK: survey_type "standard" or
-- "polling", cvent_survey_id the SDK's survey id (a UUID), is_live whether it takes answers.
CREATE TABLE surveys (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    survey_type varchar(255), cvent_survey_id varchar(255), is_live boolean DEFAULT 0, context_uuid_generator_type varchar(255));
