main:
	halt 0, 0
