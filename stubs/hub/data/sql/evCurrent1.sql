-- The Hub stand-in: the rows of the database of evCurrent1 (Pelnenix Developer Summit, three days).

INSERT INTO event_settings (oid, attribute_name, attribute_value, is_user_setting) VALUES ('es1', 'schemaVersion', '1', 0);

INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('li1', 'schedule', 'Schedule', 'nx://activities', 1, 'schedule', 0),
    ('li2', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'myschedule', 0),
    ('li3', 'invitations', 'Invitations', 'nx://invitations', 3, 'invitations', 1),
    ('li4', 'activity_feed', 'Activity Feed', 'nx://eventCompass', 4, 'feed', 0);

INSERT INTO tracks (oid, name) VALUES ('tr1', 'Keynotes'), ('tr2', 'Workshops');

INSERT INTO locations (oid, name, latitude, longitude) VALUES
    ('lo1', 'Main Hall', 52.5200, 13.4050),
    ('lo2', 'Room 2', 52.5201, 13.4052);

INSERT INTO activities (oid, name, activity_description, activity_code, location_name, location_oid, start_datetime, end_datetime, track_oid, icon_name) VALUES
    ('ac1', 'Opening Keynote', 'Welcome and the year ahead.', 'K1', 'Main Hall', 'lo1', event_day(0) || ' 09:00:00.000', event_day(0) || ' 10:00:00.000', 'tr1', 'schedule'),
    ('ac2', 'Building Offline-First Apps', 'Hands-on: sync, conflicts and storage.', 'W1', 'Room 2', 'lo2', event_day(0) || ' 11:00:00.000', event_day(0) || ' 12:30:00.000', 'tr2', 'schedule'),
    ('ac3', 'Platform Roadmap', 'What ships next.', 'K2', 'Main Hall', 'lo1', event_day(1) || ' 09:30:00.000', event_day(1) || ' 10:30:00.000', 'tr1', 'schedule'),
    ('ac4', 'Testing on the JVM', 'Fast tests without a device.', 'W2', 'Room 2', 'lo2', event_day(1) || ' 14:00:00.000', event_day(1) || ' 15:30:00.000', 'tr2', 'schedule'),
    ('ac5', 'Closing Session', 'Thanks and farewell.', 'K3', 'Main Hall', 'lo1', event_day(2) || ' 16:00:00.000', event_day(2) || ' 17:00:00.000', 'tr1', 'schedule');
