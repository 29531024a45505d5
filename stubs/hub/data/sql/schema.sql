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
    name varchar(255));

CREATE TABLE locations (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), latitude float, longitude float);

CREATE TABLE activities (pk INTEGER PRIMARY KEY, oid varchar(255), created_at datetime, updated_at datetime, updated_by varchar(255), last_sync datetime,
    name varchar(255), activity_description text, activity_code varchar(255), location_name varchar(255), location_oid varchar(255),
    start_datetime datetime, end_datetime datetime, is_all_day boolean DEFAULT 0, track_oid varchar(255), parent_activity_oid varchar(255),
    child_sort_order integer, custom_one text, custom_two text, custom_three text, custom_four text, custom_five text,
    icon_name varchar(255), external_ref varchar(255));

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
