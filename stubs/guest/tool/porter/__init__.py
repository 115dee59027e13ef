"""Stand-in for the guest environment's porting tool ("porter"); see __main__.py for its commands."""
