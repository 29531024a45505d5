-- The Hub stand-in: the rows of the database of evCurrent1 (Pelnenix Developer Summit, three days).

INSERT INTO event_settings (oid, attribute_name, attribute_value, is_user_setting) VALUES ('es1', 'schemaVersion', '1', 0);

INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('li1', 'schedule', 'Schedule', 'nx://activities', 1, 'schedule', 0),
    ('li2', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'myschedule', 0),
    ('li3', 'invitations', 'Invitations', 'nx://invitations', 3, 'invitations', 1),
    ('li4', 'activity_feed', 'Activity Feed', 'nx://eventCompass', 4, 'feed', 0);

-- The schedule: sessions on each of the event's three days, one the day before it and one the day
-- after it; three tracks with colours; three locations. A description holding capacity_status_limited
-- or capacity_status_full marks a session with limited capacity or a full one (ac2, ac4 limited;
-- ac7 full). ac3 and ac7 start at the same time; ac8 ends the day after it starts.
INSERT INTO tracks (oid, name, color) VALUES ('tr1', 'Keynotes', '#1E6FB8'), ('tr2', 'Workshops', '#2E7D32'), ('tr3', 'Social', '#C2185B');

INSERT INTO locations (oid, name, latitude, longitude) VALUES
    ('lo1', 'Main Hall', 52.5200, 13.4050),
    ('lo2', 'Room 2', 52.5201, 13.4052),
    ('lo3', 'Foyer', 52.5202, 13.4049);

INSERT INTO activities (oid, name, activity_description, activity_code, location_name, location_oid, start_datetime, end_datetime, track_oid, icon_name) VALUES
    ('ac0', 'Speaker Check-in', 'Badges and rehearsal for speakers.', 'S0', 'Foyer', 'lo3', event_day(-1) || ' 16:00:00.000', event_day(-1) || ' 17:00:00.000', 'tr3', 'schedule'),
    ('ac1', 'Opening Keynote', 'Welcome and the year ahead.', 'K1', 'Main Hall', 'lo1', event_day(0) || ' 09:00:00.000', event_day(0) || ' 10:00:00.000', 'tr1', 'schedule'),
    ('ac2', 'Building Offline-First Apps', 'Hands-on: sync, conflicts and storage.<span class="capacity_status_limited"></span>', 'W1', 'Room 2', 'lo2', event_day(0) || ' 11:00:00.000', event_day(0) || ' 12:30:00.000', 'tr2', 'schedule'),
    ('ac6', 'Welcome Reception', 'Drinks and music.', 'S1', 'Foyer', 'lo3', event_day(0) || ' 18:00:00.000', event_day(0) || ' 20:00:00.000', 'tr3', 'schedule'),
    ('ac3', 'Platform Roadmap', 'What ships next.', 'K2', 'Main Hall', 'lo1', event_day(1) || ' 09:30:00.000', event_day(1) || ' 10:30:00.000', 'tr1', 'schedule'),
    ('ac7', 'Hands-on Robolectric', 'Bring a laptop.<span class="capacity_status_full"></span>', 'W3', 'Room 2', 'lo2', event_day(1) || ' 09:30:00.000', event_day(1) || ' 11:00:00.000', 'tr2', 'schedule'),
    ('ac4', 'Testing on the JVM', 'Fast tests without a device.<span class="capacity_status_limited"></span>', 'W2', 'Room 2', 'lo2', event_day(1) || ' 14:00:00.000', event_day(1) || ' 15:30:00.000', 'tr2', 'schedule'),
    ('ac5', 'Closing Session', 'Thanks and farewell.', 'K3', 'Main Hall', 'lo1', event_day(2) || ' 16:00:00.000', event_day(2) || ' 17:00:00.000', 'tr1', 'schedule'),
    ('ac8', 'Overnight Hackathon', 'Build something by morning.', 'W4', 'Room 2', 'lo2', event_day(2) || ' 20:00:00.000', event_day(3) || ' 02:00:00.000', 'tr2', 'schedule'),
    ('ac9', 'Farewell Brunch', 'One more coffee.', 'S2', 'Foyer', 'lo3', event_day(3) || ' 10:00:00.000', event_day(3) || ' 11:30:00.000', 'tr3', 'schedule');

INSERT INTO activity_speakers (oid, activity_oid, speaker_oid) VALUES
    ('as1', 'ac1', 'sp1'), ('as2', 'ac3', 'sp1'), ('as3', 'ac3', 'sp2'), ('as4', 'ac4', 'sp2');

INSERT INTO activity_tags (oid, activity_oid, tag_oid) VALUES
    ('at1', 'ac2', 'tg1'), ('at2', 'ac7', 'tg1'), ('at3', 'ac4', 'tg1'), ('at4', 'ac4', 'tg2');

-- My Notes (MyNotesActivity, nx://notes). The notes themselves are the user's: the user aggregate
-- sync brings them (compass_items, share type NOTE).
INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('li8', 'my_notes', 'My Notes', 'nx://notes', 8, 'notes', 0);

-- Sponsors (SponsorsContentProvider): or1 at a location of the event, or2 with only a location
-- name, or3 restricted to group gp1 (hidden unless the user is in it), or4 no sponsor.
INSERT INTO sponsorship_levels (oid, name) VALUES ('sl1', 'Gold'), ('sl2', 'Silver');

INSERT INTO organizations (oid, organization_name, location_name, location_oid, sponsorship_level_oid, is_sponsor) VALUES
    ('or1', 'Acme Cloud', NULL, 'lo3', 'sl1', 'y'),
    ('or2', 'Globex Tools', 'Booth 12', NULL, 'sl2', 't'),
    ('or3', 'Initech Labs', NULL, 'lo2', 'sl2', '1'),
    ('or4', 'Umbrella Media', 'Booth 3', NULL, NULL, 'n');

INSERT INTO group_restrictions (oid, entity_table_name, entity_record_oid, group_oid) VALUES ('gr1', 'organizations', 'or3', 'gp1');

-- Images (assets) served by the stand-in (":size" becomes the density's [thumb-]android-<bucket>):
-- or1 has its logo (IMAGE_MAIN), an organizer photo and two photos users shared (IMAGE_USER) and a
-- document that is no image; or2 has its logo only (its gallery has no user section).
INSERT INTO assets (oid, entity_table_name, entity_record_oid, asset_type, asset_url) VALUES
    ('im1', 'organizations', 'or1', 'IMAGE_MAIN', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png'),
    ('im2', 'organizations', 'or1', 'IMAGE_USER', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png'),
    ('im3', 'organizations', 'or1', 'IMAGE_GALLERY', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png'),
    ('im4', 'organizations', 'or1', 'IMAGE_USER', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png'),
    ('do1', 'organizations', 'or1', 'DOCUMENT', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/brochure.pdf'),
    ('im5', 'organizations', 'or2', 'IMAGE_MAIN', 'https://hub.pelnenix.com/client/v3/events/evCurrent1/icon-:size.png');

-- Search and multi-level lists. 30 people (sp1 and sp2 are the speakers of
-- activity_speakers); no name holds "ro", so a search for "ro" finds sessions and a location only,
-- and "hall" finds a location and a person. The Speakers list (lt1, launch item li5,
-- nx://multiLevelList?oid=lt1) shows them by last name in sections by its first letter: a first
-- page of 25 (Abbott to Patel, sections A to P) and a second of 5 (Quinn to Weber).
INSERT INTO people (oid, display_name, first_name, last_name, job_title, company_name) VALUES
    ('sp1', 'Grace Hallberg', 'Grace', 'Hallberg', 'CTO', 'Acme Cloud'),
    ('sp2', 'Priya Patel', 'Priya', 'Patel', 'Engineering Lead', NULL),
    ('pe01', 'Nina Abbott', 'Nina', 'Abbott', NULL, NULL),
    ('pe02', 'Jonas Adler', 'Jonas', 'Adler', NULL, NULL),
    ('pe03', 'Sara Ahmed', 'Sara', 'Ahmed', NULL, NULL),
    ('pe04', 'Tom Baker', 'Tom', 'Baker', NULL, NULL),
    ('pe05', 'Lena Becker', 'Lena', 'Becker', NULL, NULL),
    ('pe06', 'Luca Bianchi', 'Luca', 'Bianchi', NULL, NULL),
    ('pe07', 'Wei Chen', 'Wei', 'Chen', NULL, NULL),
    ('pe08', 'Emma Clarke', 'Emma', 'Clarke', NULL, NULL),
    ('pe09', 'Ana Costa', 'Ana', 'Costa', NULL, NULL),
    ('pe10', 'Claire Dubois', 'Claire', 'Dubois', NULL, NULL),
    ('pe11', 'Owen Dunn', 'Owen', 'Dunn', NULL, NULL),
    ('pe12', 'Kate Evans', 'Kate', 'Evans', NULL, NULL),
    ('pe13', 'Max Fischer', 'Max', 'Fischer', NULL, NULL),
    ('pe14', 'Lucia Garcia', 'Lucia', 'Garcia', NULL, NULL),
    ('pe15', 'Erik Hansen', 'Erik', 'Hansen', NULL, NULL),
    ('pe16', 'Yuki Ito', 'Yuki', 'Ito', NULL, NULL),
    ('pe17', 'Mia Jensen', 'Mia', 'Jensen', NULL, NULL),
    ('pe18', 'Piotr Kowalski', 'Piotr', 'Kowalski', NULL, NULL),
    ('pe19', 'Ida Larsen', 'Ida', 'Larsen', NULL, NULL),
    ('pe20', 'Paul Meyer', 'Paul', 'Meyer', NULL, NULL),
    ('pe21', 'Ken Nakamura', 'Ken', 'Nakamura', NULL, NULL),
    ('pe22', 'Eva Novak', 'Eva', 'Novak', NULL, NULL),
    ('pe23', 'Chidi Okafor', 'Chidi', 'Okafor', NULL, NULL),
    ('pe24', 'Liam Quinn', 'Liam', 'Quinn', NULL, NULL),
    ('pe25', 'Anna Schmidt', 'Anna', 'Schmidt', NULL, NULL),
    ('pe26', 'Joao Silva', 'Joao', 'Silva', NULL, NULL),
    ('pe27', 'Aiko Tanaka', 'Aiko', 'Tanaka', NULL, NULL),
    ('pe28', 'Felix Weber', 'Felix', 'Weber', NULL, NULL);

INSERT INTO list_templates (oid, list_level, javascript) VALUES ('lt1', '1', '
function listParams(bind) {
    return {title: "Speakers", tableName: "people"}
}
function listQuery(bind) {
    return {
        sql: "SELECT oid, display_name, last_name, job_title, company_name FROM people ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE",
        args: []
    }
}
function listItem(row) {
    var subtitle = [row.job_title, row.company_name].filter(function (part) { return part }).join(", ")
    return {
        oid: row.oid,
        title: row.display_name,
        subtitle: subtitle,
        sectionTitle: row.last_name ? row.last_name.charAt(0) : ""
    }
}
');

INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('li5', 'speakers', 'Speakers', 'nx://multiLevelList?oid=lt1', 5, 'people', 0);

-- Surveys and polls (launch items nx://surveys?oid=<survey>): su1 a live survey, su2 a
-- live survey the polling service has no id for yet, su3 a live poll.
INSERT INTO surveys (oid, survey_type, cvent_survey_id, is_live, context_uuid_generator_type) VALUES
    ('su1', 'standard', '6f1c2a3e-8b4d-4e5f-9a01-23456789abcd', 1, 'event'),
    ('su2', 'standard', NULL, 1, 'event'),
    ('su3', 'polling', '0b9e8d7c-6a5f-4e3d-8c2b-1a0f9e8d7c6b', 1, 'event');
