[playlist]
NumberOfEntries=3
File1=http://localhost:8089/live/classic
Title1=Classic Channel
Length1=-1
File2=http://localhost:8089/live/talk
Title2=Talk Channel
Length2=-1
File3=http://localhost:8092/live/archive
Title3=Archive Channel
Length3=-1
Version=2
